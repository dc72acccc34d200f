/*
 * Receives the metadata lookup result for one AudioItem, fills the screen's track-info fields and
 * swaps dialog 3 for dialog 2. Title and description always come from the item itself, and the
 * shoutcast field is always cleared.
 */
package com.mivorio.dev698216.app739285;

final class Audio274940TrackInfoListener implements MetadataCallback
{
    final AudioItem item;
    final Audio258180 outer;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year empty, so the dialog then shows only the
        // title and address.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.uri;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfo();
        outer.showDialog(2);
    }

    Audio274940TrackInfoListener(Audio258180 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
