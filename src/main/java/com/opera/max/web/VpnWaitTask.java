/*
 * Delayed task created per listener by PendingTaskList; when run it calls the listener's
 * onStateChanged, leaving the listener to read the tracker's state itself.
 */
package com.opera.max.web;

import com.opera.max.util.DelayedTask;

final class VpnWaitTask extends DelayedTask {
    final VpnStateTracker owner;
    final VpnStateListener callback;

    public VpnWaitTask(VpnStateTracker owner, VpnStateListener listener) {
        this.owner = owner;
        this.callback = listener;
    }

    @Override
    protected final void execute() {
        VpnStateListener listener = this.callback;
        this.owner.isVpnActive();
        listener.onStateChanged();
    }
}
