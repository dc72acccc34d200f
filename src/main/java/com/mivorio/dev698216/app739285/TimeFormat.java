package com.mivorio.dev698216.app739285;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on: 0 gives "0:00",
     * 75,000 gives "1:15" and 3,725,000 gives "1:02:05". Parts of a second are dropped.
     */
    public static String format(int millis)
    {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
