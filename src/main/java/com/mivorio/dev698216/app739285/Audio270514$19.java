package com.mivorio.dev698216.app739285;

import android.widget.Toast;

final class Audio270514$19 implements Runnable {
	final Audio258180 outer;

    Audio270514$19(Audio258180 paramAudio270514)
	{
		outer = paramAudio270514;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
