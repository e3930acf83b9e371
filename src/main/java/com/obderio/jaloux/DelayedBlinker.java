/*
 * repeats a task on the main looper by reposting one wrapper Runnable after each run; running and
 * delay are read at each repost, so changing them takes effect from the next tick.
 */
package com.obderio.jaloux;

import android.os.Handler;
import android.os.Looper;

/**
 * runs a task every delay ms on the main thread while running is true. The owner posts runnable
 * to start it and sets running; clearing running, or removing runnable, stops it.
 */
public class DelayedBlinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int delay = 500;
    public boolean running;
    public final Runnable runnable;

    public DelayedBlinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    // this reposts the wrapper rather than task, so the running check happens
                    // again on every tick.
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
