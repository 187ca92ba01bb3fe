/*
 * Shows one app's usage by month, reusing the daily app timeline but with a monthly group loader
 * and period type, which also makes the inherited card setup choose its monthly summary layout and
 * analytics names.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;

public class AppMonthlyTimeline extends AppDailyTimeline {

	public AppMonthlyTimeline(Context context) {
		super(context);
	}

	public AppMonthlyTimeline(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppMonthlyTimeline(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected final TimelineLoader createGroup() {
		return new AppMonthlyGroup(this);
	}

	@Override
	protected TimelinePeriod getFormat() {
		return TimelinePeriod.MONTHLY;
	}
}
