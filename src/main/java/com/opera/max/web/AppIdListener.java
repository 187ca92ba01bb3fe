/*
 * Callback run through onChanged when an AppIdListenerRegistry's ListenerEntry executes.
 */
package com.opera.max.web;

public interface AppIdListener {
    void onChanged();
}
