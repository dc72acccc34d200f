package com.mivorio.dev698216.app739285;

/**
 * Shows dialog 2 with only the title and URL filled. This is the same end state as a null
 * trackinfo in Audio274940$17.
 */
final class Audio274940$18 implements Runnable
{
    final AudioItem item;
    final Audio274940 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio274940.access$5300(this$0);
        Audio274940.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        Audio274940.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio274940$18(Audio274940 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }
}
