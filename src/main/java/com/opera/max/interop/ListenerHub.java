/*
 * Fans update notifications out to registered UpdateListeners, each wrapped in its own
 * ListenerHandler bound to the Looper given at registration. notifyListeners posts every handler.
 * addListener posts the new one at once, so a fresh listener gets an initial onUpdate. All three
 * methods lock the hub, so registration and notification do not interleave.
 */
package com.opera.max.interop;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ListenerHub {
    private final List listeners = new ArrayList();

    public final synchronized void notifyListeners() {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((ListenerHandler) it.next()).post();
        }
    }

    public final synchronized void addListener(UpdateListener updateListener, Looper looper) {
        ListenerHandler listenerHarness = new ListenerHandler(updateListener, looper);
        listeners.add(listenerHarness);
        listenerHarness.post();
    }

    /**
     * Matches by reference, cancels the pending post of only the first match, and reports whether
     * one was found.
     */
    public final synchronized boolean removeListener(UpdateListener updateListener) {
        boolean removed;

        int i = 0;
        do {
            if (i < listeners.size()) {
                ListenerHandler listenerHarness = (ListenerHandler) listeners.get(i);
                if (listenerHarness.listener == updateListener) {
                    listenerHarness.cancel();
                    listeners.remove(i);
                    removed = true;
                    break;
                }
                i++;
            } else {
                removed = false;
                break;
            }
        } while (true);
        return removed;
    }
}
