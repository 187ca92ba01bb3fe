/*
 * Start and end times of a traffic range; isCached is true when planRange matched an older network
 * state.
 */
package com.opera.max.web;

final class TimeRange {
    public final long startTime;
    public final long endTime;
    public final boolean isCached;

    public TimeRange(long startTime, long endTime, boolean isCached) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.isCached = isCached;
    }
}
