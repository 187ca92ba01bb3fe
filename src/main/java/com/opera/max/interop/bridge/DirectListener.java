/*
 * Receives the option that changed, delivered by a DirectDispatcher.
 */
package com.opera.max.interop.bridge;

public interface DirectListener {
    void onOptionChanged(DirectOption directOption);
}
