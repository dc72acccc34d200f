/*
 * Wraps the AppBrain interstitial behind the InterstitialHelperBase contract. loadAd builds an ad
 * object with this class as its listener, and the listener call f() marks it loaded; showAd only
 * displays it after that. While the ad is on screen, showAd asks AudioService to pause playback
 * and listens for its reply. Closing the ad (a(boolean)) resumes any item that was paused.
 * initialize must run once before loadAd will build an ad, and a(int) discards the ad.
 */
package com.mivorio.dev698216.app739285;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.appbrain.d_2;
import com.appbrain.g_2;
import com.appbrain.h_2;

public final class AppBrainInterstitial extends InterstitialHelperBase implements h_2 {

    /**
     * Shared by every instance and set by initialize; until it is true, loadAd builds nothing.
     */
    private static boolean initialized = false;
    private boolean adLoaded;
    private g_2 appBrainAd;

    static void initialize(Context app) {
        if (!initialized) {
            d_2.a(app);
            initialized = true;
        }
    }

    @Override
    public void a(int reason) {
        // A failed load clears the ad, so isAdReady and showAd report false until the next loadAd.
        // The reason code is not used.
        adLoaded = false;
        appBrainAd = null;
        notifyAdFailed();
    }

    @Override
    public void a(boolean state) {
        // Resuming only happens if showAd recorded a context and the audio service could be
        // started. With no paused item recorded, only the pending flag is cleared.
        if (activeContext != null && audioServiceExists) {
            stopListeningForPause();
            if(pausedAudioItem != null) {
                Intent play = new Intent("com.mivorio.dev698216.app739285.audio.action.PLAY_IF_PAUSED", null, activeContext, AudioService.class);
                play.putExtra("com.mivorio.dev698216.app739285.extra.AUDIO_ITEM", pausedAudioItem);
                activeContext.startService(play);
                pausedAudioItem = null;
            } else {
                pausePending = false;
            }
        }
        // Clearing the context means a second close cannot resume the audio again.
        activeContext = null;
        notifyAdClosed();
        adLoaded = false;
    }

    @Override
    protected boolean isEnabled() {
        Boolean adsEnabled = AppSettings.getInstance().adNetworkEnabled.get("appbrain");
        // A missing entry counts as enabled, so only an explicit false turns this network off.
        return (adsEnabled == null || adsEnabled);
    }

    @Override
    protected boolean loadAd(Activity context) {
        if (initialized && context != null && isEnabled()) {
            // The loaded flag is reset here and set again by f(). A true return only means the ad
            // object was built, not that it is ready.
            adLoaded = false;
            appBrainAd = g_2.a().a(this).a(context);
            return (appBrainAd != null);
        }
        return false;
    }

    @Override
    protected int getNetworkType() {
        return InterstitialState.APPBRAIN;
    }

    @Override
    protected boolean showAd(Activity context) {
        boolean shown = false;
        // Requires f() to have fired since the last loadAd, not merely an ad object.
        if (isEnabled() && appBrainAd != null && adLoaded) {
            shown = appBrainAd.b(context);
            if (shown) {
                broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
                activeContext = context;
                // The receiver is registered before the pause request is sent, so a reply from the
                // service finds it in place.
                startListeningForPause();
                pausePending = true;
                Intent pause = new Intent("com.mivorio.dev698216.app739285.audio.action.PAUSE_IF_PLAYING", null, context, AudioService.class);
                // startService returns null when no matching service is found. In that case the
                // listening set up above is undone.
                audioServiceExists = (context.startService(pause) != null);
                if (!audioServiceExists) {
                    Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                    activeContext = null;
                    pausePending = false;
                    stopListeningForPause();
                }
            }
        }
        return shown;
    }

    @Override
    protected boolean isAdReady() {
        return (appBrainAd != null && adLoaded);
    }

    @Override
    protected void resetAd() {
        appBrainAd = null;
        adLoaded = false;
    }

    @Override
    public String e() {
        return "appbrain";
    }

    @Override
    public void f() {
        // The only place adLoaded becomes true, and that makes showAd and isAdReady pass.
        adLoaded = true;
    }

    @Override
    public void g() {
        // Ignored
    }

    @Override
    public void h() {
        // Ignored
    }

    @Override
    protected void releaseAd() {
        // Does the same as resetAd, but only when an ad object exists.
        if (appBrainAd != null) {
            appBrainAd = null;
            adLoaded = false;
        }
    }
}
