/*
 * Declares a broadcast receiver whose onReceive does nothing, so any broadcast it gets is dropped.
 */
package com.mivorio.dev698216.app739285;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    public SoundboardIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
