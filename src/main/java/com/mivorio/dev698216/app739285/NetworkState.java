package com.mivorio.dev698216.app739285;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read from the ConnectivityManager of the running application. The
 * callers have no Context at hand, so the application is taken from the process's ActivityThread.
 */
public final class NetworkState
{
    private NetworkState()
    {
    }

    private static ConnectivityManager getConnectivityManager()
    {
        try
        {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return context != null
                    ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * True when a network is connected or connecting.
     */
    @SuppressWarnings("deprecation")
    public static boolean isAvailable()
    {
        ConnectivityManager manager = getConnectivityManager();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Downloads are allowed on an available network that is not metered, such as Wi-Fi.
     */
    public static boolean allowsDownloads()
    {
        ConnectivityManager manager = getConnectivityManager();
        return isAvailable() && !manager.isActiveNetworkMetered();
    }
}
