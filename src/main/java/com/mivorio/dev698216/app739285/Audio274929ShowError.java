/*
 * A Runnable that removes dialog 3 from outer and shows a long toast saying that track info could
 * not be loaded.
 */
package com.mivorio.dev698216.app739285;

import android.widget.Toast;

final class Audio274929ShowError implements Runnable {
    final Audio258180 outer;

    Audio274929ShowError(Audio258180 outer) {
        this.outer = outer;
     }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
