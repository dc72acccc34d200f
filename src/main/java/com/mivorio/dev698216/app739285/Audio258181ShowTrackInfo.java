package com.mivorio.dev698216.app739285;

/**
 * Shows dialog 2 with the item's title and description and every track field emptied;
 * prepareTrackInfo runs before the fields are set.
 */
final class Audio258181ShowTrackInfo implements Runnable {
    final Audio258180 activity;
    final AudioItem item;

    Audio258181ShowTrackInfo(Audio258180 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoTagTitle = "";
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
