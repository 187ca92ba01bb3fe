/*
 * Synchronized list of one VpnWaitTask per registered listener, each bound to the owning tracker;
 * runAll posts every task without removing it, so each later state change posts it again.
 */
package com.opera.max.web;

import java.util.ArrayList;
import java.util.List;

final class PendingTaskList {
    final VpnStateTracker owner;
    private final List tasks;

    public final synchronized void runAll() {
        for (VpnWaitTask task : (List<VpnWaitTask>) this.tasks) {
            task.post();
        }
    }

    public final synchronized void add(VpnStateListener callback) {
        this.tasks.add(new VpnWaitTask(this.owner, callback));
    }

    public final synchronized boolean remove(VpnStateListener callback) {
        for (int i = 0; i < this.tasks.size(); i++) {
            VpnWaitTask task = (VpnWaitTask) this.tasks.get(i);
            // Compared by identity; only the first matching task is cancelled and dropped, so a
            // listener added twice needs two removals.
            if (task.callback == callback) {
                task.cancel();
                this.tasks.remove(i);
                return true;
            }
        }
        return false;
    }

    PendingTaskList(VpnStateTracker owner) {
        this.owner = owner;
        this.tasks = new ArrayList();
    }
}
