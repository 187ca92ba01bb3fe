/*
 * On task code 2, compares the system 24-hour clock setting with the cached flag and refreshes the
 * timeline adapter only when they differ.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.format.DateFormat;

import com.opera.max.web.IndexedTask;

final class TimeFormatListener extends IndexedTask {
	final TimelineBase timeline;
	private boolean use24Hour;

	public TimeFormatListener(TimelineBase timeline,
			Context context) {
		this.timeline = timeline;
		use24Hour = DateFormat.is24HourFormat(context);
	}

	@Override
	public final void process(int what) {
		switch (what) {
		case 2:
			// the 24-hour clock setting may have changed
			if (use24Hour != DateFormat.is24HourFormat(timeline.getContext())) {
				// The flag is boolean and just differed, so flipping it matches the new setting.
				use24Hour = !use24Hour;
				timeline.refreshAdapter();
			}
			break;
		}
	}
}
