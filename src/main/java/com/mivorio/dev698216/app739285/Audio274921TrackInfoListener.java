/*
 * Metadata callback that fills the activity's track-info fields from a TrackInfo and the item,
 * then shows dialog 2 in place of dialog 3. Title and address always come from the item, and the
 * shoutcast text is cleared.
 */
package com.mivorio.dev698216.app739285;

final class Audio274921TrackInfoListener implements MetadataCallback {
    final /* synthetic */ Audio258180 outer;
    final /* synthetic */ AudioItem item;

    Audio274921TrackInfoListener(Audio258180 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;

        // A null info still opens the dialog, just with empty artist, album and year.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.uri;
        this.outer.updateTrackInfoText();
        this.outer.showingTrackInfo = true;
        // Here prepareTrackInfo runs after the fields are set.
        this.outer.prepareTrackInfo();
        this.outer.showDialog(2);
    }
}
