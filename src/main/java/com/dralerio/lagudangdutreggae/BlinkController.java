/*
 * The tick calls the given Runnable and then reposts itself on the main-looper Handler, so the
 * series lives in that Handler's queue until removeCallbacks drops the pending post.
 */
package com.dralerio.lagudangdutreggae;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). A start while
 * running begins the ticks anew, so there is never more than one series.
 */
public class BlinkController {
    private static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public final void run() {
                runnable.run();
                // A Runnable that throws ends the series, since this repost never runs.
                handler.postDelayed(this, INTERVAL_MILLISECS);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(tick);
        // The first tick comes at once.
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
