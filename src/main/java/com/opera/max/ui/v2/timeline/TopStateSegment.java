package com.opera.max.ui.v2.timeline;

/**
 * Zero-length TOP_STATE timeline item that records which ConnectionState held at its sampling
 * time.
 */
public final class TopStateSegment extends TimelineItem {
    private final ConnectionState connection;

    public TopStateSegment(long samplingTime, ConnectionState net) {
        super(SegmentType.TOP_STATE, samplingTime, samplingTime);
        this.connection = net;
    }

    public final ConnectionState getConnection() {
        return this.connection;
    }
}
