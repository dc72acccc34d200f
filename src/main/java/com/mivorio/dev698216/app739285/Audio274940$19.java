package com.mivorio.dev698216.app739285;

import android.widget.Toast;

final class Audio274940$19 implements Runnable
{
    final Audio258180 this$0;

    @Override
    public final void run()
    {
        // Dialog 3 is closed, and a toast is shown instead of dialog 2.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio274940$19(Audio258180 audio)
    {
        this$0 = audio;
    }
}
