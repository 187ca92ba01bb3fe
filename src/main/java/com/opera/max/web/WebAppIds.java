/*
 * Lazy, synchronized singleton holding a set of app ids and a listener registry. contains locks
 * the set itself, so writers that lock appIds cannot overlap it.
 */
package com.opera.max.web;

import java.util.HashSet;
import java.util.Set;

public final class WebAppIds {
    private static WebAppIds instance = null;
    public final Set appIds = new HashSet();
    public final AppIdListenerRegistry listeners = new AppIdListenerRegistry(this);

    public final boolean contains(int uid) {
        boolean contains;
        synchronized (this.appIds) {
            contains = this.appIds.contains(uid);
        }
        return contains;
    }

    public static synchronized WebAppIds getInstance() {
        if (instance == null) {
            instance = new WebAppIds();
        }
        return instance;
    }
}
