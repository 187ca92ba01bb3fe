/*
 * Gives subclasses the shared ApplicationManager and lets them add or remove java.util.Observer
 * callbacks on the manager's observers object.
 */
package com.opera.max.web;

import android.content.Context;

import java.util.Observer;

public class ApplicationManagerClient {
    public ApplicationManagerClient(Context context) {
        this.manager = ApplicationManager.getInstance(context);
    }

    protected final void registerObserver(Observer observer) {
        this.manager.observers.addObserver(observer);
    }

    protected final void unregisterObserver(Observer observer) {
        this.manager.observers.deleteObserver(observer);
    }

    protected final ApplicationManager manager;
}
