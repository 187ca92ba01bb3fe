/*
 * Task posted by Ipv6ListenerRegistry. execute reads the owner's isActive at that moment, so the
 * listener gets the state at run time, not at post time.
 */
package com.opera.max.web;

import com.opera.max.util.DelayedTask;

final class ListenerNotifier extends DelayedTask {
    final Ipv6StateListener listener;
    final Ipv6Manager owner;

    public ListenerNotifier(Ipv6Manager owner, Ipv6StateListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    protected final void execute() {
        this.listener.onStateChanged(this.owner.isActive());
    }
}
