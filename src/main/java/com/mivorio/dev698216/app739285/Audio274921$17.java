package com.mivorio.dev698216.app739285;

final class Audio274921$17 implements MetadataCallback {
    final /* synthetic */ Audio274921 outer;
    final /* synthetic */ AudioItem item;

    Audio274921$17(Audio274921 this$0, AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audio274921.access$5300(this.outer);
        this.outer.detailsTitle = this.item.title;

        // Missing info still shows details, with artist, album and year blank rather than null.
        if (info != null) {
            this.outer.detailsArtist = info.artist;
            this.outer.detailsAlbum = info.album;
            this.outer.detailsYear = info.year;
        } else {
            this.outer.detailsArtist = "";
            this.outer.detailsAlbum = "";
            this.outer.detailsYear = "";
        }

        // Always cleared; it is never filled from info.
        this.outer.detailsComment = "";
        this.outer.detailsPath = this.item.path;
        Audio274921.access$5100(this.outer);
        // Set before showDialog so the flag is already true when dialog 2 is created.
        this.outer.showingDetails = true;
        Audio274921.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
