/*
 * Pairs a planned time range with the traffic record it was planned for.
 */
package com.opera.max.web;

final class RangeEntry2 {
    public final TimeRange range;
    public final TrafficRecord record;

    public RangeEntry2(TimeRange range, TrafficRecord record) {
        this.range = range;
        this.record = record;
    }
}
