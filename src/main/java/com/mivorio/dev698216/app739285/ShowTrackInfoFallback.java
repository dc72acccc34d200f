/*
 * Shows track info built only from the captured item: removes dialog 3, resets and prepares the
 * activity's fields, takes title and description from the item and blanks artist, album, year and
 * shoutcast, then refreshes the text, marks it showing and shows dialog 2.
 */
package com.mivorio.dev698216.app739285;

final class ShowTrackInfoFallback implements Runnable {
    final Audio258180 audio;
    final AudioItem currentItem;

    ShowTrackInfoFallback(Audio258180 audio, AudioItem currentItem) {
        this.audio = audio;
        this.currentItem = currentItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfo();
        this.audio.trackInfoTitle = this.currentItem.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.currentItem.description;
        this.audio.updateTrackInfoText();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
