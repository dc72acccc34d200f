package com.mivorio.dev698216.app739285;

final class Audio274921ShowTrackInfo implements Runnable {
    final /* synthetic */ Audio258180 outer;
    final /* synthetic */ AudioItem item;

    Audio274921ShowTrackInfo(Audio258180 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    /**
     * Fills the same details the metadata callback uses for missing info, with only title and
     * address set. Here prepareTrackInfo runs before the fields are filled, not after.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.prepareTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.uri;
        this.outer.updateTrackInfoText();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
