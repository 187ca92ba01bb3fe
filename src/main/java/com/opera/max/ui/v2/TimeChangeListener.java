/*
 * Registered with TimeManager while the fragment's range is not live; it resets the fragment to
 * the current month only when the stored range reports itself current.
 */
package com.opera.max.ui.v2;

import com.opera.max.util.TimeRange;
import com.opera.max.web.IndexedTask;

final class TimeChangeListener extends IndexedTask {
	final AppMonthlyFragment owner;

	TimeChangeListener(AppMonthlyFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void process(int id) {
		if (owner.usage.isCurrent()) {
			owner.setUsage(TimeRange.currentMonth());
		}
	}
}
