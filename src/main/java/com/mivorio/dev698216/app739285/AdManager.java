package com.mivorio.dev698216.app739285;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Interstitial ads for the app's screens. loadAds requests an interstitial from the ad network the
 * settings enable (AppBrain, else none) when none is ready and shows the ready one otherwise;
 * resetAds drops it. Ads load and show over the screen MivorioActivity sets with setActivity.
 */
public final class AdManager
{
    private static final InterstitialHelperBase appBrainInterstitial = new AppBrainInterstitial();
    private static final InterstitialHelperBase nullInterstitial = new NullInterstitial();

    /**
     * The provider in use; null before the first loadAds.
     */
    private static InterstitialHelperBase interstitial;

    /**
     * Weak, so a finished screen is not kept alive for ads.
     */
    private static WeakReference<Activity> activityRef = new WeakReference<Activity>(null);

    private AdManager()
    {
    }

    /**
     * Makes activity the screen ads load and show over.
     */
    static void setActivity(Activity activity)
    {
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Shows the ready interstitial, or requests one when none is ready. The provider follows
     * AppSettings: when its network changes, the old provider is released.
     */
    public static void loadAds()
    {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing())
        {
            return;
        }

        InterstitialHelperBase enabled = appBrainInterstitial.isEnabled() ? appBrainInterstitial : nullInterstitial;
        if (interstitial == null || interstitial.getNetworkType() != enabled.getNetworkType())
        {
            if (interstitial != null)
            {
                interstitial.releaseAd();
            }
            interstitial = enabled;
        }

        if (interstitial.isAdReady())
        {
            interstitial.showAd(activity);
        }
        else
        {
            // The AppBrain SDK is set up once per process, before its first load.
            if (interstitial == appBrainInterstitial)
            {
                AppBrainInterstitial.initialize(activity.getApplicationContext());
            }
            interstitial.loadAd(activity);
        }
    }

    /**
     * Drops the loaded interstitial; the next loadAds requests a new one.
     */
    public static void resetAds()
    {
        if (interstitial != null)
        {
            interstitial.resetAd();
        }
    }
}
