/*
 * Metadata callback for one item that closes dialog 3, fills Audio258180's track-info fields from
 * the item and the received TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev698216.app739285;

final class Audio274929TrackInfoListener implements MetadataCallback {
    final Audio258180 outer;
    final AudioItem item;

    Audio274929TrackInfoListener(Audio258180 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
     }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();

        outer.trackInfoTitle = item.title;

        // A null trackInfo still opens dialog 2, with artist, album and genre set to empty strings
        // rather than null.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoGenre = trackInfo.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }

        // The stream field is never taken from trackInfo and is always cleared.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Fields are set and prepared before showDialog(2), so the dialog shows this track.
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfo();
        outer.showDialog(2);
    }
}
