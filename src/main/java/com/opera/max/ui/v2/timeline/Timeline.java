/*
 * Holds the built segment list, shared rather than copied, with the span rangeMs computed by the
 * builder.
 */
package com.opera.max.ui.v2.timeline;

import java.util.List;

public final class Timeline {
    public final List segments;
    public final long rangeMs;

    public Timeline(List segments, long rangeMs) {
        this.segments = segments;
        this.rangeMs = rangeMs;
    }
}
