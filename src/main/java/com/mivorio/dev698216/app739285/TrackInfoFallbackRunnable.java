package com.mivorio.dev698216.app739285;

/**
 * Shows the info dialog with only the item's title and url when no metadata is used.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio270506 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio270506 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoLoading();
        owner.updateInfoUI();

        // Init track info members
        owner.infoTitle = item.title;
        // Clears values left over from any previous track.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;

        owner.refreshPlayState();
        owner.trackInfoRequested = true;

        owner.showDialog(2);
    }
}
