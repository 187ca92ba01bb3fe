package com.opera.max.util;

import java.util.Calendar;

/**
 * A span of time [start, start + duration) in milliseconds, with the local-calendar day, week and
 * month helpers used across the app.
 */
public final class TimeRange {
    /**
     * A fixed 24 h, not a calendar day, so slots ignore time zone and daylight saving.
     */
    private static final long DAY = 86400000L;

    private final long start;
    private final long duration;

    public TimeRange(long start, long duration) {
        this.start = start;
        this.duration = duration;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return start + duration;
    }

    public long getDuration() {
        return duration;
    }

    public boolean contains(long time) {
        // The start is included and the end excluded.
        return start <= time && time < getEnd();
    }

    /** True while now lies inside the range. */
    public boolean isCurrent() {
        return contains(now());
    }

    /** True once the whole range lies before now. */
    public boolean isPast() {
        // A range ending exactly now is past, matching contains.
        return getEnd() <= now();
    }

    public boolean isCurrentMonth() {
        // Only a range starting exactly at this month's local start counts.
        return start == getCurrentMonthStart();
    }

    /** True while the range has not ended yet, so its data can still change. */
    public boolean isOpenEnded() {
        return getEnd() > now();
    }

    /** True when the range has a real (positive) length. */
    public boolean isSet() {
        return duration > 0;
    }

    /** The report slot id: the number of whole 24 h slots since the epoch. */
    public long getSlotId() {
        // Slots change at midnight UTC, not at local midnight.
        return start / DAY;
    }

    // ---- now ----

    public static long now() {
        return System.currentTimeMillis();
    }

    // ---- local calendar helpers ----

    private static Calendar calendarAt(long time) {
        // Uses the default time zone and locale, so results follow the device settings.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    private static Calendar dayCalendar(long time) {
        Calendar calendar = calendarAt(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static Calendar monthCalendar(long time) {
        Calendar calendar = dayCalendar(time);
        // The day is already cleared to midnight, so this gives local midnight on the 1st.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar;
    }

    /** Local midnight of today, as a Calendar. */
    public static Calendar todayCalendar() {
        return dayCalendar(now());
    }

    public static long startOfDay(long time) {
        return dayCalendar(time).getTimeInMillis();
    }

    public static long getTodayStart() {
        return startOfDay(now());
    }

    public static long addDays(long time, int days) {
        Calendar calendar = calendarAt(time);
        // Calendar days keep the local time of day across daylight saving changes.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    public static long addWeeks(long time, int weeks) {
        Calendar calendar = calendarAt(time);
        calendar.add(Calendar.WEEK_OF_YEAR, weeks);
        return calendar.getTimeInMillis();
    }

    /** The start of the week (first day of week of the default locale) holding the time. */
    public static long startOfWeek(long time) {
        Calendar calendar = dayCalendar(time);
        // Adding 7 keeps the value non-negative before % 7. For example, Sunday (1) with Monday
        // (2) as first day gives 6 days back.
        int back = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -back);
        return calendar.getTimeInMillis();
    }

    public static long getMonthStart(long time) {
        return monthCalendar(time).getTimeInMillis();
    }

    public static long getNextMonthStart(long time) {
        Calendar calendar = monthCalendar(time);
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTimeInMillis();
    }

    public static long getCurrentMonthStart() {
        return getMonthStart(now());
    }

    public static boolean isToday(long time) {
        return startOfDay(time) == getTodayStart();
    }

    public static boolean isYesterday(long time) {
        return startOfDay(time) == addDays(getTodayStart(), -1);
    }

    public static boolean isThisMonth(long time) {
        return getMonthStart(time) == getCurrentMonthStart();
    }

    /** Whole calendar days from the day of 'from' to the day of 'to' (positive when 'to' is later). */
    public static long daysBetween(long from, long to) {
        // Rounded because a day with a daylight saving change is 23 or 25 h long.
        return Math.round((startOfDay(to) - startOfDay(from)) / (double) DAY);
    }

    // ---- report slots and periods ----

    /** The start of the 24 h report slot holding the time. */
    public static long slotStart(long time) {
        // UTC-based, like getSlotId.
        return time - time % DAY;
    }

    /** The report period (see TimeUtils) that ends at the given period end. */
    public static TimeRange of(long periodEnd) {
        // Taking periodEnd - 1 finds the period that ends there, not the one that starts there.
        long start = TimeUtils.periodStart(periodEnd - 1L);
        return new TimeRange(start, TimeUtils.periodEnd(periodEnd) - start);
    }

    // ---- factories ----

    public static TimeRange today() {
        long start = getTodayStart();
        // The length comes from the calendar, so a daylight saving day is 23 or 25 h.
        return new TimeRange(start, addDays(start, 1) - start);
    }

    public static TimeRange currentMonth() {
        long start = getCurrentMonthStart();
        // The length follows the month, from 28 to 31 days, and includes any daylight saving
        // shift.
        return new TimeRange(start, getNextMonthStart(start) - start);
    }
}
