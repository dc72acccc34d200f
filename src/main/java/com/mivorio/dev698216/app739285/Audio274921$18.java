package com.mivorio.dev698216.app739285;

final class Audio274921$18 implements Runnable {
    final /* synthetic */ Audio274921 outer;
    final /* synthetic */ AudioItem item;

    Audio274921$18(Audio274921 this$0, AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }

    /**
     * Fills the same details the metadata callback uses for missing info, with only title and path
     * set. Here access$5500 runs before the fields are filled, not after.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio274921.access$5300(this.outer);
        Audio274921.access$5500(this.outer);
        this.outer.detailsTitle = this.item.title;
        this.outer.detailsArtist = "";
        this.outer.detailsAlbum = "";
        this.outer.detailsYear = "";
        this.outer.detailsComment = "";
        this.outer.detailsPath = this.item.path;
        Audio274921.access$5100(this.outer);
        this.outer.showingDetails = true;
        this.outer.showDialog(2);
    }
}
