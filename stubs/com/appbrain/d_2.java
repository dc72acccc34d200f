// STAND-IN, not the AppBrain SDK: AppBrain is served by no package registry, so this plain class
// keeps the one-letter name AppBrainInterstitial calls. It reaches no network.
package com.appbrain;

import android.content.Context;

/**
 * The SDK's entry point.
 */
public final class d_2
{
    private d_2()
    {
    }

    /**
     * Initializes the SDK for the app. The stand-in has nothing to set up.
     */
    public static void a(Context context)
    {
    }
}
