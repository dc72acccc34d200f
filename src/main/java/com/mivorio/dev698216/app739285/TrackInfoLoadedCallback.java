package com.mivorio.dev698216.app739285;

/**
 * Fills the owner's track-info fields from the loaded metadata. Title and address always come from
 * the item.
 */
final class TrackInfoLoadedCallback implements MetadataCallback {
    final Audio258180 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio258180 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();

        // Init track info members
        owner.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and genre rather than keeping the previous track's
        // values.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoGenre = trackInfo.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.uri;

        owner.updateTrackInfoText();
        // All info fields are assigned before prepareTrackInfo runs.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();

        owner.showDialog(2);
    }
}
