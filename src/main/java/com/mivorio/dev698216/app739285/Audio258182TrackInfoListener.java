package com.mivorio.dev698216.app739285;

/**
 * Fills the activity's track fields from fetched metadata, then closes dialog 3 and shows dialog
 * 2.
 */
final class Audio258182TrackInfoListener implements MetadataCallback {
    final Audio258182 activity;
    final AudioItem item;

    Audio258182TrackInfoListener(Audio258182 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio258182.hideProgressDialog(this.activity);
        this.activity.itemTitle = this.item.title;
        // A null info empties title, artist and album; the genre is emptied either way.
        if(info != null) {
            this.activity.trackTitle = info.title;
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
        } else {
            this.activity.trackTitle = "";
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
        }

        this.activity.trackGenre = "";
        this.activity.itemSubtitle = this.item.subtitle;
        Audio258182.applyTrackInfo(this.activity);
        this.activity.loaded = true;
        Audio258182.clearTrackDisplay(this.activity);
        this.activity.showDialog(2);
    }
}
