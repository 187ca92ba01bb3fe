/*
 * Callback interface with a single no-argument onDone method.
 */
package com.opera.max.util;

public interface ActionCallback {
    void onDone();
}
