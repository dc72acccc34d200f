package com.mivorio.dev698216.app739285;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every half second on the main thread between start and stop. Audio258180 uses
 * it to flip the current time's visibility while playback is paused.
 */
public class BlinkTask
{
    private static final int INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTask(Runnable action)
    {
        this.action = action;
    }

    /**
     * Starts the ticks; a second start while running does not add another series.
     */
    public void start()
    {
        if (!running)
        {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    /**
     * Stops the ticks. The action is not run again, so whatever it last did stays.
     */
    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
