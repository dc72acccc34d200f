package com.mivorio.dev698216.app739285;

/**
 * Shows dialog 2 with only the title and address filled. This is the same end state as a null
 * trackinfo in Audio274940$17.
 */
final class Audio274940$18 implements Runnable
{
    final AudioItem item;
    final Audio258180 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfo();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.uri;
        this$0.updateTrackInfoText();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio274940$18(Audio258180 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }
}
