package com.opera.max.util;

/**
 * The network statistics period: one local calendar day. periodStart and periodEnd bound the day
 * holding a time; a period end belongs to the period it ends, so periodEnd gives it back
 * unchanged (NetworkStats keeps and restores samples by their period end). TimeRange.of gives the
 * same period as a range.
 */
final class TimeUtils {
    private TimeUtils() {
    }

    static long now() {
        return TimeRange.now();
    }

    /**
     * A period end comes back unchanged, so every time in (start, end] maps to one end;
     * NetworkStats keys samples by it.
     */
    static long periodStart(long time) {
        return TimeRange.startOfDay(time);
    }

    static long periodEnd(long time) {
        // Subtracting 1 keeps a local midnight in the day it ends, so periodEnd(midnight) is that
        // midnight, not the next one.
        return TimeRange.addDays(TimeRange.startOfDay(time - 1L), 1);
    }
}
