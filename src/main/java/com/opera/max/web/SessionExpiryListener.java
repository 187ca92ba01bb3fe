package com.opera.max.web;

/**
 * Receives per-app session activity and expiry events.
 */
public interface SessionExpiryListener {
    void onAppActive(int appId);

    void onAppExpired(int appId);
}
