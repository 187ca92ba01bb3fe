/*
 * Zero-length timeline marker, with start equal to end, that carries the TimelineGroup of
 * background usage.
 */
package com.opera.max.ui.v2.timeline;

public final class BackgroundUsageItem extends TimelineItem {
    static final boolean assertionsDisabled = !TimelineBuilder.class.desiredAssertionStatus();
    private final TimelineGroup background;

    public BackgroundUsageItem(long time, TimelineGroup group) {
        super(SegmentType.ALL_BACKGROUND_USAGE, time, time);
        // A null group is rejected only while assertions are enabled for TimelineBuilder;
        // otherwise it is stored as is.
        if (!assertionsDisabled && group == null) {
            throw new AssertionError();
        } else {
            background = group;
        }
    }

    public final TimelineGroup getBackground() {
        return background;
    }
}
