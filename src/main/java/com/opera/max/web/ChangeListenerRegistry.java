/*
 * Keeps ChangeListeners as ChangeListenerEntry tasks and posts each one on notifyListeners. Every
 * method locks the registry.
 */
package com.opera.max.web;

import java.util.ArrayList;
import java.util.List;

final class ChangeListenerRegistry {
    private final List entries = new ArrayList();

    ChangeListenerRegistry() {
    }

    public final synchronized void notifyListeners() {
        for (ChangeListenerEntry entry : (List<ChangeListenerEntry>) this.entries) {
            entry.post();
        }
    }

    public final synchronized void addListener(ChangeListener l) {
        this.entries.add(new ChangeListenerEntry(l));
    }

    public final synchronized boolean removeListener(ChangeListener l) {
        boolean found;
        found = false;
        int i = 0;
        while (true) {
            if (i >= this.entries.size()) {
                break;
            }
            ChangeListenerEntry e = (ChangeListenerEntry) this.entries.get(i);
            // Reference match, and only the first entry is cancelled and removed, so a listener
            // added twice needs two removals. False means the listener was absent.
            if (e.listener == l) {
                e.cancel();
                this.entries.remove(i);
                found = true;
                break;
            }
            i++;
        }
        return found;
    }
}
