package com.mivorio.dev698216.app739285;

final class Audio274929$17 implements TrackInfoCallback {
    final Audio274929 outer;
    final AudioItem item;

    Audio274929$17(Audio274929 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
     }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopTrackInfoRequest();

        outer.infoTitle = item.title;

        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }

        outer.infoComment = "";
        outer.infoDescription = item.description;
        // Fields are set and prepared before showDialog(2), so the dialog shows this track.
        outer.prepareTrackInfo();
        outer.showingTrackInfo = true;
        outer.updateControls();
        outer.showDialog(2);
    }
}
