/*
 * Metadata callback tied to one audio item that fills the activity's track-info fields and then
 * opens dialog 2. The item supplies title and description, and the received info supplies tag
 * title, artist and album. updateTrackInfoText runs only after every field is written, and
 * showingTrackInfo is set before prepareTrackInfo and showDialog run.
 */
package com.mivorio.dev698216.app739285;

final class Audio258181TrackInfoListener implements MetadataCallback {
    final Audio258180 activity;
    final AudioItem item;

    Audio258181TrackInfoListener(Audio258180 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null info empties title, artist and album; the stream field is emptied either way.
        if(info != null) {
            // Values from info are copied as given, so a null field inside a non-null info stays
            // null.
            this.activity.trackInfoTagTitle = info.title;
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
        } else {
            this.activity.trackInfoTagTitle = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfo();
        this.activity.showDialog(2);
    }
}
