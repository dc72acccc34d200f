package com.mivorio.dev698216.app739285;

/**
 * Fills the owner's track-info fields from the loaded metadata. Title and url always come from the
 * item.
 */
final class TrackInfoLoadedCallback implements MetadataCallback {
    final Audio270506 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio270506 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopTrackInfoLoading();

        // Init track info members
        owner.infoTitle = item.title;
        // Null metadata blanks artist, album and genre rather than keeping the previous track's
        // values.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.url;

        owner.refreshPlayState();
        // All info fields are assigned before updateInfoUI runs.
        owner.trackInfoRequested = true;
        owner.updateInfoUI();

        owner.showDialog(2);
    }
}
