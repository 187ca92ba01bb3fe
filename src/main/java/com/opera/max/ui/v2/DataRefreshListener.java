/*
 * Timeout callback given to a live timeline; when it fires the fragment moves to the current month
 * via setUsage, which also notifies any host.
 */
package com.opera.max.ui.v2;

import com.opera.max.util.TimeRange;
import com.opera.max.web.TimeoutCallback;

final class DataRefreshListener implements TimeoutCallback {
	final AppMonthlyFragment owner;
	
	DataRefreshListener(AppMonthlyFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onTimeout() {
		owner.setUsage(TimeRange.currentMonth());
	}
}
