/*
 * Repeats a task on the main looper: start posts tick once, and tick reposts itself after each run
 * while running stays true, so stop ends the chain by clearing the flag and removing any queued
 * tick.
 */
package com.ixlerel.dev5820.app622781;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread, from start() until stop().
 */
public class BlinkTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Checked after task.run, so a task that calls stop does not post again.
            if (running) {
                handler.postDelayed(this, 500);
            }
        }
    };

    public BlinkTimer(Runnable r) {
        task = r;
    }

    public void start() {
        // A second post here would start a parallel chain and double the rate.
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(tick, 500);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
