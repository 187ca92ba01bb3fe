/*
 * Orders RangeEntry records by start time, earliest first.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.RangeEntry;

import java.util.Comparator;

final class RecordTimeComparator
implements Comparator<RangeEntry> {
    private final boolean ascending = true;

    public RecordTimeComparator() {
    }

    @Override
    public final int compare(RangeEntry rangeEntry, RangeEntry otherEntry) {
        // ascending is always true, so a smaller start gives -1, a larger start gives 1 and equal
        // starts give 0.
        int n = 1;
        long start = rangeEntry.start;
        long otherStart = otherEntry.start;
        if (start == otherStart) {
            n = 0;
        } else if (start < otherStart ? this.ascending : !this.ascending) {
            n = -1;
        }
        return n;
    }
}
