package com.mivorio.dev698216.app739285;

/**
 * Shows the info dialog with only the item's title and address when no metadata is used.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio258180 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio258180 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfo();

        // Init track info members
        owner.trackInfoTitle = item.title;
        // Clears values left over from any previous track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.uri;

        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
