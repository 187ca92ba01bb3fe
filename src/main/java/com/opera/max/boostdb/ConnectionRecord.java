/*
 * Plain mutable holder that pairs a connection id and timestamp with a CarrierType request, a
 * RoamingState response and three status flags, all assigned by the single constructor and read or
 * written directly.
 */
package com.opera.max.boostdb;

import com.opera.max.web.CarrierType;
import com.opera.max.web.RoamingState;

final class ConnectionRecord {
    public boolean active;
    public boolean closed;
    public int id;
    public boolean secure;
    public CarrierType request;
    public RoamingState response;
    public long timestamp;

    public ConnectionRecord(int id, CarrierType request, RoamingState response, boolean closed, boolean secure, boolean active, long timestamp) {
        this.id = id;
        this.request = request;
        this.response = response;
        this.closed = closed;
        this.secure = secure;
        this.active = active;
        this.timestamp = timestamp;
    }
}
