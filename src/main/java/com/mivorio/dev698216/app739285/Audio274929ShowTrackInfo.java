/*
 * A Runnable that swaps outer's dialog 3 for dialog 2 to show track info: the item supplies the
 * title and description, and the other fields are blanked before the text is refreshed.
 */
package com.mivorio.dev698216.app739285;

final class Audio274929ShowTrackInfo implements Runnable {
    final Audio258180 outer;
    final AudioItem item;

    Audio274929ShowTrackInfo(Audio258180 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
     }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfo();

        // These fields are set after resetTrackInfo and prepareTrackInfo, so the item's values are
        // what updateTrackInfoText uses.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        // The flag is set before showDialog(2).
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
