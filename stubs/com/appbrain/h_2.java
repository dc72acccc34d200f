// STAND-IN, not the AppBrain SDK: AppBrain is served by no package registry, so this plain
// interface keeps the one-letter names AppBrainInterstitial implements. It reaches no network.
package com.appbrain;

/**
 * Listener of one interstitial (g_2).
 */
public interface h_2
{
    /**
     * The interstitial failed to load, for the given reason.
     */
    void a(int reason);

    /**
     * The shown interstitial was closed; state tells whether it was clicked first.
     */
    void a(boolean state);

    /**
     * The listener's name.
     */
    String e();

    /**
     * The interstitial has loaded and can be shown.
     */
    void f();

    /**
     * Further notices of the SDK; the stand-in sends none.
     */
    void g();

    /**
     * Further notices of the SDK; the stand-in sends none.
     */
    void h();
}
