/*
 * Task that wraps a ChangeListener: the registry posts it to notify, cancels it on removal, and
 * execute calls onChanged.
 */
package com.opera.max.web;

import com.opera.max.util.DelayedTask;

final class ChangeListenerEntry extends DelayedTask {
    final ChangeListener listener;

    public ChangeListenerEntry(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected final void execute() {
        this.listener.onChanged();
    }
}
