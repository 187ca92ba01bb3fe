/*
 * Bridges Observable notifications to ManagerListener: each update, on whatever thread notifies,
 * posts one runnable to the listener's handler, which then calls onManagerUpdated with the
 * listener's manager on the handler thread.
 */
package com.opera.max.web;

import java.util.Observable;
import java.util.Observer;

final class ManagerObserver implements Observer {
    @Override
    public final void update(Observable observable, Object object) {
        final ManagerListener managerListener = this.owner;
        managerListener.handler.post(new Runnable() {
            @Override
            public final void run() {
                managerListener.onManagerUpdated(managerListener.manager);
            }
        });
    }

    ManagerObserver(ManagerListener owner) {
        this.owner = owner;
    }

    final ManagerListener owner;
}
