/*
 * Loader for an AppDailyTimeline that builds entries with TimelineBuilder.buildSimpleTimeline and,
 * before returning them, copies the built timeline's range into the target's details card
 * duration.
 */
package com.opera.max.ui.v2.timeline;

import java.util.List;
import java.util.Map;

final class AppDailyTimelineLoader extends TimelineLoader {
    final AppDailyTimeline timeline2;

    AppDailyTimelineLoader(AppDailyTimeline target) {
        super(target);
        timeline2 = target;
    }

    @Override
    protected final Timeline buildEntries(Map gaps, List apps, boolean hourly) {
        Timeline t2 = TimelineBuilder.buildSimpleTimeline(gaps, apps, hourly);
        timeline2.detailsCard.setDuration(t2.rangeMs);
        return t2;
    }
}
