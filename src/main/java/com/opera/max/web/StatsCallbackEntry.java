/*
 * Task that wraps a StatsCallback; execute calls onChanged. flags is private final and set to 1,
 * so isEnabled is true for every entry.
 */
package com.opera.max.web;

import com.opera.max.util.DelayedTask;

final class StatsCallbackEntry extends DelayedTask {
    final StatsCallback callback;
    private final int flags;

    public StatsCallbackEntry(StatsCallback callback) {
        this.flags = 1;
        this.callback = callback;
    }

    @Override
    protected final void execute() {
        this.callback.onChanged();
    }

    public final boolean isEnabled() {
        return (this.flags & 1) == 1;
    }
}
