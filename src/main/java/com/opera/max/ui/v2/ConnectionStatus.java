/*
 * Wraps a ConnectionStatusCode in a value object. The shared constants cover codes that need no
 * extra data, and subclasses such as ReachedCapacityStatus add fields for codes that do.
 */
package com.opera.max.ui.v2;

class ConnectionStatus {

    protected ConnectionStatus(ConnectionStatusCode statusCode) {
        this.status = statusCode;
    }

    public final ConnectionStatusCode getStatus() {
        return status;
    }

    public static final ConnectionStatus CONNECTING = new ConnectionStatus(
            ConnectionStatusCode.CONNECTING);
    public static final ConnectionStatus NETWORK_ERROR = new ConnectionStatus(
            ConnectionStatusCode.NETWORK_ERROR);
    public static final ConnectionStatus GEO_IP_BLOCKED = new ConnectionStatus(
            ConnectionStatusCode.GEO_IP_BLOCKED);

    private final ConnectionStatusCode status;
}
