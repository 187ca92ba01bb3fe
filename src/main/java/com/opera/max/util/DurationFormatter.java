package com.opera.max.util;

import android.content.Context;

import java.util.List;

/**
 * Durations as short text. Precise text gives hours and minutes ("3h 20m", "<1m"); otherwise days
 * and hours ("2d 5h", "<1h").
 */
public final class DurationFormatter {
    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private DurationFormatter() {
    }

    public static String format(Context context, long millis, boolean precise) {
        return format(context, millis, precise, false);
    }

    /**
     * As format(context, millis, precise); with emptyIfShort a duration below the smallest unit
     * gives "" instead of "<1m" or "<1h".
     */
    public static String format(Context context, long millis, boolean precise, boolean emptyIfShort) {
        long big = precise ? HOUR : DAY;
        long small = precise ? MINUTE : HOUR;
        String bigUnit = precise ? "h" : "d";
        String smallUnit = precise ? "m" : "h";
        // Below the small unit there is nothing to count, for example 30 s in precise mode.
        if (millis < small) {
            return emptyIfShort ? "" : "<1" + smallUnit;
        }
        long bigCount = millis / big;
        // The remainder after whole big units. For example, 3 h 20 m 40 s gives 3 and 20, and the
        // seconds are dropped.
        long smallCount = (millis % big) / small;
        if (bigCount == 0) {
            return smallCount + smallUnit;
        }
        // A zero small count is left out, so exactly 2 days gives "2d".
        if (smallCount == 0) {
            return bigCount + bigUnit;
        }
        return bigCount + bigUnit + " " + smallCount + smallUnit;
    }

    /** The summed duration of the ranges, in milliseconds. */
    public static long totalDuration(List ranges) {
        long total = 0;
        for (Object range : ranges) {
            // Every item must be a TimeRange, or the cast throws.
            total += ((TimeRange) range).getDuration();
        }
        return total;
    }
}
