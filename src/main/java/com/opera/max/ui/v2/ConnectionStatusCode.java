/*
 * Lists the connection states that a ConnectionStatus can carry.
 */
package com.opera.max.ui.v2;

public enum ConnectionStatusCode {
    CONNECTING, NETWORK_ERROR, REACHED_CAPACITY, GEO_IP_BLOCKED
}
