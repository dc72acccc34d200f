/*
 * Runnable that closes dialog 3 and, instead of showing the info dialog, reports failure with a
 * long toast.
 */
package com.mivorio.dev698216.app739285;

import android.widget.Toast;

final class Audio270514ShowError implements Runnable {
	final Audio258180 outer;

    Audio270514ShowError(Audio258180 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
