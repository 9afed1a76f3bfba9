/*
 * A self-reposting Runnable on the main looper calls tick every 500 ms between start and stop; the
 * started flag keeps a second start from posting a second chain.
 */
package com.mivorio.dev794332.app980307;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started.
 */
public final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The next run is posted only after tick returns, so each interval counts from the end
            // of a tick; stop removes this pending post.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };
    private boolean started;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.postDelayed(repeater, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(repeater);
    }
}
