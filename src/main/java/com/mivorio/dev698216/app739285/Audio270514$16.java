package com.mivorio.dev698216.app739285;

/**
 * Load callback for a single item; the result goes to Audio270514 through access$3300.
 */
final class Audio270514$16 implements DataLoader.LoadCallback {
	final Audio270514 outer;
	final AudioItem item;

    Audio270514$16(Audio270514 paramAudio270514, AudioItem paramAudioItem )
	{
		outer = paramAudio270514;
		item = paramAudioItem ;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		Audio270514.access$3300(outer, item, result);
	}

	@Override
	public final void onError(String msg, int dataError)
	{
		// Only codes -3 and -1 keep the message; other errors are ignored.
		if ((dataError == -3) || (dataError == -1))
		{
			outer.lastErrorMessage = msg;
		}
	}
}
