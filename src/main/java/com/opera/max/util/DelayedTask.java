/*
 * Runs execute on a Handler's thread, at once or after a delay in milliseconds. schedule and post
 * both cancel first, so each instance has at most one pending run.
 */
package com.opera.max.util;

import android.os.Handler;
import android.os.Looper;

public abstract class DelayedTask {
    private final Handler handler;
    private final Runnable runnable = new Runnable() {
        @Override
        public final void run() {
            execute();
        }
    };

    protected abstract void execute();

    /**
     * Binds to the calling thread's Looper, and Android's Handler throws if that thread has none.
     */
    public DelayedTask() {
        handler = new Handler();
    }

    public DelayedTask(Looper looper) {
        handler = new Handler(looper);
    }

    public final void schedule(long l) {
        cancel();
        handler.postDelayed(runnable, l);
    }

    public final void post() {
        cancel();
        handler.post(runnable);
    }

    public final void cancel() {
        handler.removeCallbacks(runnable);
    }

}
