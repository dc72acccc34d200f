// STAND-IN, not the AppBrain SDK: AppBrain is served by no package registry, so this plain class
// keeps the one-letter names AppBrainInterstitial calls. It reaches no network: an interstitial
// loads at once and shows as a plain placeholder dialog that the user closes.
package com.appbrain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * One interstitial: g_2.a() starts a request, a(h_2) sets its listener, a(Activity) loads it and
 * b(Activity) shows it.
 */
public final class g_2
{
    private h_2 listener;
    private boolean loaded;

    private g_2()
    {
    }

    /**
     * A new interstitial request.
     */
    public static g_2 a()
    {
        return new g_2();
    }

    /**
     * Sets the listener told of the load and the close.
     */
    public g_2 a(h_2 listener)
    {
        this.listener = listener;
        return this;
    }

    /**
     * Loads the interstitial. The stand-in has it at once and tells the listener (f) before
     * returning.
     */
    public g_2 a(Activity activity)
    {
        loaded = true;
        listener.f();
        return this;
    }

    /**
     * Shows the loaded interstitial as a placeholder dialog over activity; false when none is
     * loaded. Each load shows once. Closing the dialog tells the listener a(false).
     */
    public boolean b(Activity activity)
    {
        if (!loaded)
        {
            return false;
        }
        loaded = false;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Advertisement (AppBrain stand-in)")
                .setPositiveButton("Close", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                listener.a(false);
            }
        });
        dialog.show();
        return true;
    }
}
