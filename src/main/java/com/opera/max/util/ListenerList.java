package com.opera.max.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread-safe list of listeners, each wrapped in an Entry that posts its call; notifyListeners
 * posts every entry, and remove cancels a pending call of the removed listener.
 */
public final class ListenerList {
    /** One listener with the call posted to it. */
    public abstract static class Entry extends DelayedTask {
        final Object listener;

        protected Entry(Object listener) {
            this.listener = listener;
        }
    }

    private final List entries = new ArrayList();

    public synchronized void add(Entry entry) {
        entries.add(entry);
    }

    /** Matches by identity and removes only the first entry of the listener. */
    public synchronized boolean remove(Object listener) {
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = (Entry) entries.get(i);
            // Compared by identity, not equals, so an equal but distinct listener stays in the
            // list.
            if (entry.listener == listener) {
                // Cancelled before removal, so a call already posted never reaches the removed
                // listener.
                entry.cancel();
                entries.remove(i);
                return true;
            }
        }
        return false;
    }

    public synchronized void notifyListeners() {
        // Each entry is posted, not called here.
        for (Object entry : entries) {
            ((Entry) entry).post();
        }
    }
}
