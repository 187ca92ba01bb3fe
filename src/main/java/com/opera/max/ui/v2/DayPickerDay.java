/*
 * One day entry of the week picker: labels itself with day of month and weekday, and loads that
 * day's usage.
 */
package com.opera.max.ui.v2;

import android.text.format.DateUtils;

import com.opera.max.util.TimeRange;

import java.util.Calendar;

final class DayPickerDay extends UsageItem {
    long dayStart;

    public DayPickerDay(ItemHost host, int vh, long dayStart) {
        super(host, vh);
        this.dayStart = dayStart;
        updateLabel();
    }

    final void updateLabel() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayStart);
        label = String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + ", " + DateUtils.formatDateTime(host.getContext(), dayStart, DateUtils.FORMAT_SHOW_WEEKDAY);
        // The duration is the gap to the next day's start, e.g. 86400000 ms for a 24-hour day.
        load(new TimeRange(dayStart, TimeRange.addDays(dayStart, 1) - dayStart));
    }
}
