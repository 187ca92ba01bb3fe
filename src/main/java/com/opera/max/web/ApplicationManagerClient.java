package com.opera.max.web;

import android.content.Context;

import java.util.Observer;

/**
 * Base for classes that watch the shared manager; observers are registered on that single
 * instance.
 */
public class ApplicationManagerClient {
    public ApplicationManagerClient(Context context) {
        this.manager = ApplicationManager.getInstance(context);
    }

    protected final void registerObserver(Observer observer) {
        ApplicationManager.addObserver(this.manager, observer);
    }

    protected final void unregisterObserver(Observer observer) {
        ApplicationManager.removeObserver(this.manager, observer);
    }

    protected final ApplicationManager manager;
}
