/*
 * Runnable that reports a failed track-info lookup on the held activity: dialog 3 is removed, then
 * the unable-to-get-track-info message appears as a long toast.
 */
package com.mivorio.dev698216.app739285;

import android.widget.Toast;

final class Audio258182ShowError implements Runnable {
    final Audio258180 activity;

    Audio258182ShowError(Audio258180 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
