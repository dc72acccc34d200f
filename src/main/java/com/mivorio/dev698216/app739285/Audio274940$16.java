package com.mivorio.dev698216.app739285;

final class Audio274940$16 implements TrackListener.LoadCallback
{
    final AudioItem item;
    final Audio274940 this$0;

    @Override
    public final void onLoaded(MediaItem playItem)
    {
        Audio274940.access$3300(this$0, item, playItem);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastErrorMessage; all other errors are dropped
        // here.
        if (i == -3 || i == -1)
        {
            this$0.lastErrorMessage = s;
        }
    }

    Audio274940$16(Audio274940 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }
}
