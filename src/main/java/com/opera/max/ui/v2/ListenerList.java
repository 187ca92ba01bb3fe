/*
 * Keeps the registered setting listeners, each wrapped in a SettingNotifier that queues its
 * callbacks on a Handler. The notify methods only post messages, so no listener code runs under
 * this list's lock.
 */
package com.opera.max.ui.v2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ListenerList {
    final AppSettings settings;
    private final List listeners;

    ListenerList(AppSettings settings) {
        super();
        this.settings = settings;
        listeners = new ArrayList();
    }

    public final synchronized void notifyOption(SettingKey key) {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            ((SettingNotifier) iterator.next()).notifyOption(key);
        }
    }

    public final synchronized void notifyIntOption(IntSettingKey key) {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            ((SettingNotifier) iterator.next()).notifyIntOption(key);
        }
    }

    public final synchronized void addListener(SettingListener listener) {
        listeners.add(new SettingNotifier(settings, listener));
    }

    /**
     * Removes the first wrapper whose listener is the same object and cancels its queued messages,
     * so it gets no late callbacks; a listener added twice needs two removals.
     */
    public final synchronized boolean removeListener(SettingListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            SettingNotifier sn = (SettingNotifier) listeners.get(i);
            if (sn.listener == listener) {
                sn.cancelMessages();
                listeners.remove(i);
                return true;
            }
        }

        return false;
    }
}
