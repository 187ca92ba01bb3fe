/*
 * Holds the listeners of a WebAppIds, each wrapped in a ListenerEntry, and posts every entry on
 * notifyListeners. All methods lock the registry, so edits never overlap a notification.
 */
package com.opera.max.web;

import java.util.ArrayList;
import java.util.List;

public final class AppIdListenerRegistry {
    private final List entries = new ArrayList();
    final WebAppIds owner;

    AppIdListenerRegistry(WebAppIds owner) {
        this.owner = owner;
    }

    public final synchronized void notifyListeners() {
        for (ListenerEntry e : (List<ListenerEntry>) this.entries) {
            e.post();
        }
    }

    public final synchronized void addListener(AppIdListener l) {
        this.entries.add(new ListenerEntry(this.owner, l));
    }

    public final synchronized boolean removeListener(AppIdListener l) {
        boolean found;
        found = false;
        int i = 0;
        while (true) {
            if (i >= this.entries.size()) {
                break;
            }
            ListenerEntry e = (ListenerEntry) this.entries.get(i);
            // Compared by reference, and only the first match is cancelled and removed, so a
            // listener added twice stays registered once. False means no match.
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
