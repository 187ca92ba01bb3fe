/*
 * Keeps one RefreshListenerHandler per registered RefreshListener and posts all of them on
 * notifyListeners. Unlike the update hub, addListener posts nothing, so a new listener hears only
 * later notifications. Methods synchronize on the hub.
 */
package com.opera.max.interop;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RefreshListenerHub {
    private final List listeners = new ArrayList();

    public final synchronized void notifyListeners() {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((RefreshListenerHandler) it.next()).post();
        }
    }

    public final synchronized void addListener(RefreshListener refreshListener, Looper looper) {
        listeners.add(new RefreshListenerHandler(refreshListener, looper));
    }

    /**
     * Matches by identity: the first handler wrapping this exact listener has its pending post
     * cancelled and is removed; returns false if none matched.
     */
    public final synchronized boolean removeListener(RefreshListener refreshListener) {
        boolean removed;

        int i = 0;
        while (true) {
            if (i >= listeners.size()) {
                removed = false;
                break;
            }
            RefreshListenerHandler refreshListenerHarness = (RefreshListenerHandler) listeners.get(i);
            if (refreshListenerHarness.listener == refreshListener) {
                refreshListenerHarness.cancel();
                listeners.remove(i);
                removed = true;
                break;
            }
            i++;
        }
        return removed;
    }
}
