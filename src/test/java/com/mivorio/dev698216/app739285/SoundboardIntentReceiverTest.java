/*
 * Checks that the manifest registers SoundboardIntentReceiver for the audio-becoming-noisy
 * broadcast, and that delivering that broadcast starts neither a service nor an activity.
 */
package com.mivorio.dev698216.app739285;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * SoundboardIntentReceiver: registered by the manifest, and does nothing with
 * what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardIntentReceiverTest
{
    @Test
    public void isRegisteredAndIgnoresWhatItReceives()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        boolean registered = false;
        // Several receivers may match this action, so the flag ends true if any one of them is a
        // SoundboardIntentReceiver.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(noisy))
        {
            registered |= receiver instanceof SoundboardIntentReceiver;
        }
        assertTrue(registered);

        app.sendBroadcast(noisy);
        // Broadcasts are delivered on the main looper, so it must run before checking that nothing
        // was started.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
