/*
 * Lets callers check for VPN permission and ask for it.
 */
package com.opera.max.web;

public interface VpnPermissionRequester {
    boolean hasVpnPermission();

    void requestVpnPermission();
}
