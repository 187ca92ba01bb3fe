/*
 * Loads the monthly app timeline from the record map only, ignoring the list and flag, and passes
 * the built timeline's range length to the owning view's details card.
 */
package com.opera.max.ui.v2.timeline;

import java.util.List;
import java.util.Map;

final class AppMonthlyGroup extends TimelineLoader {
	final AppMonthlyTimeline timeline3;
	
	AppMonthlyGroup(AppMonthlyTimeline apptimelineview) {
		super(apptimelineview);
		timeline3 = apptimelineview;
	}

	@Override
	protected final Timeline buildEntries(Map map, List list, boolean flag) {
		Timeline timeline1 = TimelineBuilder.buildFromRecords(map);
		timeline3.detailsCard.setDuration(timeline1.rangeMs);
		return timeline1;
	}

}
