/*
 * Binds an UpdateListener to a Looper as a DelayedTask; each time the task executes, it calls the
 * listener's onUpdate once.
 */
package com.opera.max.interop;

import android.os.Looper;

import com.opera.max.util.DelayedTask;

final class ListenerHandler extends DelayedTask {
    final UpdateListener listener;

    public ListenerHandler(UpdateListener updateListener, Looper looper) {
        super(looper);
        listener = updateListener;
    }

    @Override
    protected final void execute() {
        listener.onUpdate();
    }
}
