/*
 * Runs a ProxyPingTask on the Handler of the thread that built this object, first at once through
 * schedule and later through scheduleNext; pending makes schedule start the cycle only once.
 */
package com.opera.max.web;

import android.os.Handler;

public final class DelayedTrigger {
    public static DelayedTrigger instance;

    Handler handler;
    Runnable task;
    boolean pending;

    public DelayedTrigger() {
        // The no-argument Handler binds to the constructing thread's looper, so that thread must
        // have one.
        this.handler = new Handler();
        this.task = new Runnable() {
            @Override
            public final void run() {
                new ProxyPingTask(DelayedTrigger.this).execute(new Void[0]);
            }
        };
    }

    // Runs the task again after one hour, or after one day
    final void scheduleNext(boolean soon) {
        if (soon) {
            handler.postDelayed(task, 3600000L);
        } else {
            handler.postDelayed(task, 86400000L);
        }
    }

    public final void schedule() {
        if (!pending) {
            pending = true;
            handler.postDelayed(task, 0L);
        }
    }

}
