/*
 * Orders timeline items by end time, earliest first; both arguments are cast to TimelineItem, so
 * other types throw ClassCastException.
 */
package com.opera.max.ui.v2.timeline;

import java.util.Comparator;

final class SegmentEndComparator
implements Comparator {
    private final boolean ascending = true;

    public SegmentEndComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        // Example: ends 5 and 9 give -1, ends 9 and 5 give 1, and equal ends give 0.
        int n = 1;
        TimelineItem segment = (TimelineItem) first;
        TimelineItem otherSegment = (TimelineItem) second;
        long end = segment.getEnd();
        long otherEnd = otherSegment.getEnd();
        if (end == otherEnd) {
            n = 0;
        } else if (end < otherEnd ? this.ascending : !this.ascending) {
            n = -1;
        }
        return n;
    }
}
