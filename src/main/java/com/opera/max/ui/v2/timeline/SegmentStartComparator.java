/*
 * Orders timeline items by start time, earliest first; both arguments are cast to TimelineItem, so
 * other types throw ClassCastException.
 */
package com.opera.max.ui.v2.timeline;

import java.util.Comparator;

final class SegmentStartComparator
implements Comparator {
    private final boolean ascending = true;

    public SegmentStartComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        // Example: starts 5 and 9 give -1, starts 9 and 5 give 1, and equal starts give 0.
        int n = 1;
        TimelineItem segment = (TimelineItem) first;
        TimelineItem otherSegment = (TimelineItem) second;
        long start = segment.getStart();
        long otherStart = otherSegment.getStart();
        if (start == otherStart) {
            n = 0;
        } else if (start < otherStart ? this.ascending : !this.ascending) {
            n = -1;
        }
        return n;
    }
}
