/*
 * AppIdListener task posted by AppIdListenerRegistry; execute calls onChanged. The owning
 * WebAppIds is stored beside it.
 */
package com.opera.max.web;

import com.opera.max.util.DelayedTask;

final class ListenerEntry extends DelayedTask {
    final AppIdListener listener;
    final WebAppIds owner;

    public ListenerEntry(WebAppIds webAppIds, AppIdListener listener) {
        this.owner = webAppIds;
        this.listener = listener;
    }

    @Override
    protected final void execute() {
        this.listener.onChanged();
    }
}
