package com.mivorio.dev698216.app739285;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in preferences.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * Reads the stored player mode by constant name; STREAM when none is stored.
     */
    public static PlayerMode getPlayerMode(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev698216.app739285.PodcastPreferences", Context.MODE_PRIVATE);
        return PlayerMode.valueOf(prefs.getString("PLAYER_MODE", PlayerMode.STREAM.name()));
    }
}
