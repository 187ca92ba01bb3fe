package com.opera.max.web;

/**
 * Receives the IPv6 active state after it changes.
 */
public interface Ipv6StateListener {
    void onStateChanged(boolean active);
}
