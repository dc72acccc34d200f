package com.mivorio.dev698216.app739285;

/**
 * Load callback for a single item; the result goes to Audio258180 through showTrackInfo.
 */
final class Audio270514TrackLoadCallback implements DataLoader.LoadCallback {
	final Audio258180 outer;
	final AudioItem item;

    Audio270514TrackLoadCallback(Audio258180 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String msg, int dataError)
	{
		// Only codes -3 and -1 keep the message; other errors are ignored.
		if ((dataError == -3) || (dataError == -1))
		{
			outer.lastHtml = msg;
		}
	}
}
