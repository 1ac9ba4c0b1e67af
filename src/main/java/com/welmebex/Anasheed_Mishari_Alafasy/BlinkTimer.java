/*
 * Reposts itself on a main-thread handler every 500 ms and calls the tick each time; start()
 * restarts the wait and stop() cancels it.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second while started. */
public class BlinkTimer implements Runnable {
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first keeps repeated start() calls from running two chains.
        handler.removeCallbacks(this);
        handler.postDelayed(this, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override public void run() {
        tick.run();
        handler.postDelayed(this, PERIOD_MILLIS);
    }
}
