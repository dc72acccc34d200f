/*
 * Runnable that removes dialog 3 from the owner screen, then shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev698216.app739285;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio258180 owner;

    TrackInfoErrorRunnable(Audio258180 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
