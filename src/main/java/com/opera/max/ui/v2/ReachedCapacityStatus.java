/*
 * The REACHED_CAPACITY connection status, carrying two ints read through getCapacity and
 * getTimeout. The one-argument constructor uses a fixed timeout of 10000.
 */
package com.opera.max.ui.v2;

import com.opera.max.QueueCapacityResult;

final class ReachedCapacityStatus extends ConnectionStatus {
    ReachedCapacityStatus(int position) {
        this(position, 10000);
    }

    private ReachedCapacityStatus(int position, int timeout) {
        super(ConnectionStatusCode.REACHED_CAPACITY);
        this.capacity = position;
        this.timeout = timeout;
    }

    public static ReachedCapacityStatus create(QueueCapacityResult capacity) {
        // The queue position is stored as capacity and the queue length as timeout, so getTimeout
        // returns the queue length for statuses built here.
        return new ReachedCapacityStatus(capacity.getQueuePosition(), capacity.getQueueLength());
    }

    public final int getCapacity() {
        return capacity;
    }

    public final int getTimeout() {
        return timeout;
    }

    private final int capacity;
    private final int timeout;
}
