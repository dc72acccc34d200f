/*
 * Closes dialog 3 on the Audio258180 screen, then shows a long toast saying the track info could
 * not be got.
 */
package com.mivorio.dev698216.app739285;

import android.widget.Toast;

final class Audio274940ShowError implements Runnable
{
    final Audio258180 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio274940ShowError(Audio258180 audio)
    {
        outer = audio;
    }
}
