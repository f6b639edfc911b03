package com.pelvevan.vallen.senorita;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second until stopped (the paused time blinks with it).
 */
public class BlinkHelper
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable tick)
    {
        this.tick = tick;
    }

    public void start()
    {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop()
    {
        handler.removeCallbacks(loop);
    }
}
