package com.opera.max.ui.v2;

/**
 * Told when the user is back at the device (screen unlocked).
 */
public interface UserPresenceListener {
    /**
     * Takes no arguments, so the call itself is the whole event.
     */
    void onUserPresent();
}
