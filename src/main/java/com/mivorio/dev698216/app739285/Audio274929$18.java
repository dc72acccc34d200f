package com.mivorio.dev698216.app739285;

/**
 * Shows the info dialog with only the item's title and description, as for a null result in the
 * callback.
 */
final class Audio274929$18 implements Runnable {
    final Audio274929 outer;
    final AudioItem item;

    Audio274929$18(Audio274929 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
     }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTrackInfoRequest();
        outer.updateControls();

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.prepareTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
