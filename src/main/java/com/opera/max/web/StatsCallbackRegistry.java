/*
 * Callback entries of a WebStatsMonitor, which adds and removes them directly. notifyCallbacks
 * posts the enabled ones without taking a lock.
 */
package com.opera.max.web;

import java.util.ArrayList;
import java.util.List;

final class StatsCallbackRegistry {
    final List entries = new ArrayList();
    final WebStatsMonitor owner;

    StatsCallbackRegistry(WebStatsMonitor owner) {
        this.owner = owner;
    }

    public final void notifyCallbacks() {
        for (StatsCallbackEntry e : (List<StatsCallbackEntry>) this.entries) {
            if (e.isEnabled()) {
                e.post();
            }
        }
    }
}
