/*
 * Zero-length app timeline item that carries the reserved uid -3; isPlaceholder lets callers test
 * any uid against that value.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.TrafficCounter;

public final class PlaceholderSegment extends AppTimelineItem {
    public PlaceholderSegment(boolean w, long start, TrafficCounter traffic, boolean instant, boolean acted) {
        super(w, start, start, -3, traffic, instant, acted);
    }

    public static boolean isPlaceholder(int uid) {
        return uid == -3;
    }
}
