/*
 * Binds a RefreshListener to a Looper as a DelayedTask; each time the task executes, it calls the
 * listener's onRefresh once.
 */
package com.opera.max.interop;

import android.os.Looper;

import com.opera.max.util.DelayedTask;

final class RefreshListenerHandler extends DelayedTask {
    final RefreshListener listener;

    public RefreshListenerHandler(RefreshListener refreshListener, Looper looper) {
        super(looper);
        listener = refreshListener;
    }

    @Override
    protected final void execute() {
        listener.onRefresh();
    }
}
