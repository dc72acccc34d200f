/*
 * Stands in when no ad network is used: it reports itself disabled and never ready, loads and
 * shows nothing, and identifies as InterstitialState.NONE.
 */
package com.mivorio.dev698216.app739285;

import android.app.Activity;

public final class NullInterstitial extends InterstitialHelperBase {

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected boolean loadAd(Activity context) {
        return false;
    }

    @Override
    protected int getNetworkType() {
        return InterstitialState.NONE;
    }

    @Override
    protected boolean showAd(Activity context) {
        return false;
    }

    @Override
    protected boolean isAdReady() {
        return false;
    }

    @Override
    protected void resetAd() {
        // Nothing to do for the null provider
    }
}
