package com.mivorio.dev698216.app739285;

final class Audio274940$16 implements DataLoader.LoadCallback
{
    final AudioItem item;
    final Audio258180 this$0;

    @Override
    public final void onLoaded(LoadResult playItem)
    {
        this$0.showTrackInfo(item, playItem);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastHtml; all other errors are dropped
        // here.
        if (i == -3 || i == -1)
        {
            this$0.lastHtml = s;
        }
    }

    Audio274940$16(Audio258180 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }
}
