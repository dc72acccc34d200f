/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev698216.app739285;

import android.widget.Toast;

final class Audio274921ShowError implements Runnable {
    final /* synthetic */ Audio258180 outer;

    Audio274921ShowError(Audio258180 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
