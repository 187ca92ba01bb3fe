/*
 * Listener interface with a single no-argument onUpdate callback.
 */
package com.opera.max.ui.v2.timeline;

public interface TimelineListener {
    void onUpdate();
}
