/*
 * Holds one DirectDispatcher per registered DirectListener, all sharing the same settings, and
 * fans each option change out to them. Each dispatcher creates its Handler inside addListener, so
 * callbacks for a listener arrive on the Looper of the thread that registered it. Methods
 * synchronize on the hub.
 */
package com.opera.max.interop.bridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class DirectListenerHub {
    final DirectModeSettings settings;
    private final List dispatchers;

    private DirectListenerHub(DirectModeSettings directModeSettings) {
        settings = directModeSettings;
        dispatchers = new ArrayList();
    }

    /**
     * The byte argument is ignored; this only delegates to the private constructor.
     */
    DirectListenerHub(DirectModeSettings directModeSettings, byte b) {
        this(directModeSettings);
    }

    public final synchronized void notifyOptionChanged(DirectOption directOption) {
        Iterator it = dispatchers.iterator();
        while (it.hasNext()) {
            ((DirectDispatcher) it.next()).dispatch(directOption);
        }
    }

    public final synchronized void addListener(DirectListener directListener) {
        dispatchers.add(new DirectDispatcher(settings, directListener));
    }

    /**
     * Removes the first dispatcher whose listener is this exact object, cancelling its queued
     * messages.
     */
    public final synchronized boolean removeListener(DirectListener directListener) {
        boolean removed;

        for (int i = 0; ; i++) {
            if (i < dispatchers.size()) {
                DirectDispatcher directDispatcher = (DirectDispatcher) dispatchers.get(i);
                if (directDispatcher.listener == directListener) {
                    directDispatcher.cancel();
                    dispatchers.remove(i);
                    removed = true;
                    break;
                }
            } else {
                removed = false;
                break;
            }
        }
        return removed;
    }
}
