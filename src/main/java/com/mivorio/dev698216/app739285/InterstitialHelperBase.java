package com.mivorio.dev698216.app739285;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Base of the interstitial providers AdManager chooses from. While a shown ad covers the screen,
 * audio that was playing is paused: the provider sends PAUSE_IF_PLAYING to AudioService and starts
 * listening here for the service's Paused state broadcast, which gives the paused item. When the ad
 * closes, the provider sends that item back with PLAY_IF_PAUSED.
 */
public abstract class InterstitialHelperBase
{
    private static final String TAG = "InterstitialHelperBase";

    /**
     * The activity the shown ad covers; null when no ad is showing.
     */
    protected Context activeContext;

    /**
     * Whether the PAUSE_IF_PLAYING request found AudioService.
     */
    protected boolean audioServiceExists;

    /**
     * Set while the service's Paused broadcast is awaited.
     */
    protected boolean pausePending;

    /**
     * The item the service paused for the ad, to be resumed when the ad closes.
     */
    protected AudioItem pausedAudioItem;

    protected LocalBroadcastManager broadcastManager;

    /**
     * Keeps the item of the first Paused broadcast that arrives while a pause is pending.
     */
    private final BroadcastReceiver pauseReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String state = intent.getStringExtra("com.mivorio.dev698216.app739285.extra.STATE");
            if (pausePending && AudioService.PlaybackState.Paused.name().equals(state))
            {
                pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev698216.app739285.extra.AUDIO_ITEM");
                pausePending = false;
            }
        }
    };

    /**
     * Whether this provider's ad network may be used.
     */
    protected abstract boolean isEnabled();

    /**
     * Requests an ad for context; true when the request was made.
     */
    protected abstract boolean loadAd(Activity context);

    /**
     * The ad network, one of the InterstitialState constants.
     */
    protected abstract int getNetworkType();

    /**
     * Shows the loaded ad over context; true when it is showing.
     */
    protected abstract boolean showAd(Activity context);

    /**
     * Whether an ad has loaded and can be shown.
     */
    protected abstract boolean isAdReady();

    /**
     * Drops the loaded ad, so the next loadAds requests a new one.
     */
    protected abstract void resetAd();

    /**
     * Lets go of everything the provider holds when AdManager stops using it. Nothing is held
     * here.
     */
    protected void releaseAd()
    {
    }

    /**
     * Reports that an ad failed to load.
     */
    protected void notifyAdFailed()
    {
        Log.w(TAG, "Interstitial failed to load (network " + getNetworkType() + ")");
    }

    /**
     * Reports that a shown ad was closed.
     */
    protected void notifyAdClosed()
    {
        Log.i(TAG, "Interstitial closed (network " + getNetworkType() + ")");
    }

    /**
     * Starts listening for AudioService's state broadcasts on broadcastManager.
     */
    protected void startListeningForPause()
    {
        broadcastManager.registerReceiver(pauseReceiver,
                new IntentFilter("com.mivorio.dev698216.app739285.broadcast.STATE_CHANGED"));
    }

    /**
     * Stops listening for AudioService's state broadcasts.
     */
    protected void stopListeningForPause()
    {
        broadcastManager.unregisterReceiver(pauseReceiver);
    }
}
