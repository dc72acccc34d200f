package com.mivorio.dev698216.app739285;

/**
 * Shows dialog 2 with the item's title and subtitle and every track field emptied;
 * clearTrackDisplay runs before the fields are set.
 */
final class Audio258182ShowTrackInfo implements Runnable {
    final Audio258182 activity;
    final AudioItem item;

    Audio258182ShowTrackInfo(Audio258182 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio258182.hideProgressDialog(this.activity);
        Audio258182.clearTrackDisplay(this.activity);
        this.activity.itemTitle = this.item.title;
        this.activity.trackTitle = "";
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.itemSubtitle = this.item.subtitle;
        Audio258182.applyTrackInfo(this.activity);
        this.activity.loaded = true;
        this.activity.showDialog(2);
    }
}
