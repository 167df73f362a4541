// Stand-in for the outside base library's SimpleClock: a repeating timer on a Handler.
package com.tencent.base.os.clock;

import android.os.Handler;
import android.os.HandlerThread;

public class SimpleClock extends Clock implements Runnable {
    private static Handler handler;

    private final long intervalMs;
    private final OnClockListener listener;
    private volatile boolean cancelled;

    private SimpleClock(long intervalMs, OnClockListener listener) {
        this.intervalMs = intervalMs;
        this.listener = listener;
    }

    /**
     * Calls the listener after firstMs, then every intervalMs while it returns true.
     */
    public static SimpleClock set(long firstMs, long intervalMs, OnClockListener listener) {
        SimpleClock clock = new SimpleClock(intervalMs, listener);
        getHandler().postDelayed(clock, firstMs);
        return clock;
    }

    public static void cancel(SimpleClock clock) {
        clock.cancelled = true;
        getHandler().removeCallbacks(clock);
    }

    @Override
    public void run() {
        if (!cancelled && listener.onClockArrived(this) && !cancelled) {
            getHandler().postDelayed(this, intervalMs);
        }
    }

    // All clocks share one thread.
    private static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("SimpleClock");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
