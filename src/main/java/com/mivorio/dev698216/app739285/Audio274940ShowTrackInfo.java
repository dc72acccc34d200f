package com.mivorio.dev698216.app739285;

/**
 * Shows dialog 2 with only the title and address filled. This is the same end state as a null
 * trackinfo in Audio274940TrackInfoListener.
 */
final class Audio274940ShowTrackInfo implements Runnable
{
    final AudioItem item;
    final Audio258180 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.uri;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio274940ShowTrackInfo(Audio258180 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
