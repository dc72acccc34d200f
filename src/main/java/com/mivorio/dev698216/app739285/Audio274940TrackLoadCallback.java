package com.mivorio.dev698216.app739285;

final class Audio274940TrackLoadCallback implements DataLoader.LoadCallback
{
    final AudioItem item;
    final Audio258180 outer;

    @Override
    public final void onLoaded(LoadResult result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message in lastHtml; all other errors are dropped
        // here.
        if (code == -3 || code == -1)
        {
            outer.lastHtml = message;
        }
    }

    Audio274940TrackLoadCallback(Audio258180 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
