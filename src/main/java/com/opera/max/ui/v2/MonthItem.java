/*
 * Represents one calendar month of a given year as a usage item. The constructor builds the
 * month's time range, loads it through UsageItem.load and labels the item with the month name
 * only. setYear moves the item to another year with the month unchanged, reloading the range only
 * when the year actually differs.
 */
package com.opera.max.ui.v2;

import android.text.format.DateUtils;

import com.opera.max.util.TimeRange;

import java.util.Calendar;

final class MonthItem extends UsageItem {
    final private int month;
    private int year;

    public MonthItem(ItemHost host, int displayMode, int month, int year) {
        super(host, displayMode);

        // Months use Calendar's zero-based numbering, so 0 is January and 11 is December.
        if (!assertionsOff && (month < 0 || month > 11))
            throw new AssertionError();

        this.month = month;
        this.year = year;

        TimeRange timeRange = createDate();
        this.load(timeRange);
        // The label is computed once. setYear does not change it, because the month name stays the
        // same.
        this.label = DateUtils.formatDateTime(host.getContext(), timeRange.getStart(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY
                        | DateUtils.FORMAT_NO_YEAR);
    }

    private TimeRange createDate() {
        Calendar calendar = Calendar.getInstance();
        // Clearing zeroes the day and time fields, so the start is midnight on the first of the
        // month in the default time zone.
        calendar.clear();
        calendar.set(Calendar.YEAR, this.year);
        calendar.set(Calendar.MONTH, this.month);

        long startTime = calendar.getTimeInMillis();
        long endTime = TimeRange.getNextMonthStart(startTime);
        // The duration is the next month's start minus this month's start, so it follows the
        // month's real length. For month 1, that is 28 or 29 days' worth of milliseconds.
        return new TimeRange(startTime, endTime - startTime);
    }

    public final void setYear(int value) {
        // Setting the same year skips the reload.
        if (this.year != value) {
            this.year = value;
            TimeRange range = this.createDate();
            this.load(range);
        }
    }

    private static final boolean assertionsOff = !MonthPicker.class.desiredAssertionStatus();
}
