/*
 * Base for components that receive ApplicationManager change notifications on the thread that
 * constructed them. The Handler binds to that thread's Looper, so construction needs a Looper
 * thread; subscribe and unsubscribe attach and detach the observer.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.Handler;

import java.util.Observer;

public abstract class ManagerListener extends ApplicationManagerClient {
    public abstract void onManagerUpdated(ApplicationManager applicationManager);

    public ManagerListener(Context context) {
        super(context);
        this.observer = new ManagerObserver(this);
        this.handler = new Handler();
    }

    public final void subscribe() {
        registerObserver(this.observer);
    }

    public final void unsubscribe() {
        unregisterObserver(this.observer);
    }

    private final Observer observer;
    final Handler handler;
}
