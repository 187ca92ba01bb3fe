/*
 * ListenerNotifier tasks for an Ipv6Manager, which edits entries directly. notifyListeners posts
 * each one without taking a lock.
 */
package com.opera.max.web;

import java.util.ArrayList;
import java.util.List;

public final class Ipv6ListenerRegistry {
    final List entries = new ArrayList();
    final Ipv6Manager owner;

    Ipv6ListenerRegistry(Ipv6Manager owner) {
        this.owner = owner;
    }

    public final void notifyListeners() {
        for (ListenerNotifier e : (List<ListenerNotifier>) this.entries) {
            e.post();
        }
    }
}
