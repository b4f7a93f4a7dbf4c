/*
 * Repeats a task on the main thread at a fixed interval. start posts the Blinker itself, each run
 * does the task and posts itself again, and stop clears the flag and removes any pending post.
 */
package com.solneria.lyrics;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(), e.g. to blink the
 * time of a paused track.
 */
public class Blinker implements Runnable {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // The guard stops a second start from posting a second chain, which would run the task
        // twice per interval.
        if (!running) {
            running = true;
            handler.post(this);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // stop still works when called from inside the task: the one repost that follows finds
        // running false and does nothing.
        if (running) {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    }
}
