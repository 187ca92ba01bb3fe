/*
 * Callback run through onChanged when its ChangeListenerEntry executes.
 */
package com.opera.max.web;

public interface ChangeListener {
    void onChanged();
}
