package com.mivorio.dev698216.app739285;

/**
 * The ad networks an interstitial provider reports from getNetworkType.
 */
public final class InterstitialState
{
    /**
     * No ad network (NullInterstitial).
     */
    public static final int NONE = 0;

    /**
     * AppBrain (AppBrainInterstitial).
     */
    public static final int APPBRAIN = 1;

    private InterstitialState()
    {
    }
}
