/*
 * Callback that ListenerHandler invokes when a posted update task executes.
 */
package com.opera.max.interop;

public interface UpdateListener {
    void onUpdate();
}
