package com.opera.max.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;

import com.opera.max.web.TrafficCounter;

import java.util.Locale;

/**
 * Byte counts as text, e.g. "512 B", "34 KB", "12.5 MB". The unit is picked by a reference value,
 * so several values can be shown in the same unit; values from 1 MB up keep one decimal below 100.
 */
public final class ByteFormatter {
    /**
     * Indexed by unit, with a factor of 1024 between neighbours. TB is the largest.
     */
    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    private ByteFormatter() {
    }

    private static int unitOf(long reference) {
        int unit = 0;
        // The magnitude picks the unit, so a negative reference gets the same unit as its positive
        // value.
        long r = Math.abs(reference);
        // Stops at TB, so larger values stay in TB. For example, 1024 TB gives unit 4.
        while (unit < UNITS.length - 1 && r >= 1024L) {
            r /= 1024L;
            unit++;
        }
        return unit;
    }

    private static boolean hasDecimal(int unit, double scaled) {
        // Decimals appear only from MB up and below 100: 12.5 MB, but 150 MB and 34 KB.
        return unit >= 2 && Math.abs(scaled) < 100.0;
    }

    /** The value in the unit picked by the reference, e.g. (1572864, 1572864) gives "1.5 MB". */
    public static String formatBytes(long value, long reference) {
        int unit = unitOf(reference);
        // The value may be much smaller than the reference. For example, (512, 1572864) gives "0.0
        // MB", which needsFullFormat catches.
        double scaled = value / Math.pow(1024.0, unit);
        // Uses the default locale, so the decimal mark may be a comma.
        String number = hasDecimal(unit, scaled)
                ? String.format(Locale.getDefault(), "%.1f", scaled)
                : String.format(Locale.getDefault(), "%d", Math.round(scaled));
        return number + " " + UNITS[unit];
    }

    /**
     * True when a positive value shows as zero in text formatted with a larger reference, so it
     * needs its own unit.
     */
    public static boolean needsFullFormat(long value, String text) {
        // Zero or negative values never need their own unit.
        if (value <= 0 || text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Any non-zero digit means the value shows as non-zero. Only digits count, so the unit
            // and decimal mark are ignored.
            if (Character.isDigit(c) && c != '0') {
                return false;
            }
        }
        return true;
    }

    /** The value rounded to what formatBytes(value, value) shows. */
    public static long roundedExcess(TrafficCounter counter) {
        // Must follow the same unit and decimal rules as formatBytes(value, value), or the result
        // won't match the text.
        long value = counter.getExcessSent();
        int unit = unitOf(value);
        double step = Math.pow(1024.0, unit);
        double scaled = value / step;
        if (hasDecimal(unit, scaled)) {
            // One decimal of the unit. For example, 1600000 B is 1.526 MB, shown as 1.5 MB, which
            // gives 1572864.
            return Math.round(Math.round(scaled * 10.0) / 10.0 * step);
        }
        // Whole units. For example, 35000 B is 34.18 KB, shown as 34 KB, which gives 34816.
        return Math.round(Math.round(scaled) * step);
    }

    /** Saved bytes of a counter: the excess sent. */
    public static long getSavedBytes(TrafficCounter counter) {
        return counter.getExcessSent();
    }

    /** All bytes of a counter: received with overhead plus excess sent. */
    public static long getTotal(TrafficCounter counter) {
        return counter.total();
    }

    /**
     * The text with its unit suffix (after the last space for bytes, the trailing '%' for
     * percents) drawn at the given pixel size; null when there is no suffix.
     */
    public static CharSequence formatWithSuffix(boolean isBytes, String text, int suffixSize) {
        return styleSuffix(isBytes, text, new AbsoluteSizeSpan(suffixSize));
    }

    /** The text with its unit suffix drawn at half size; null when there is no suffix. */
    public static CharSequence styleUnits(String text) {
        return styleSuffix(true, text, new RelativeSizeSpan(0.5f));
    }

    private static CharSequence styleSuffix(boolean isBytes, String text, Object span) {
        if (text == null) {
            return null;
        }
        // For bytes the suffix starts after the last space. For percents it starts at, and
        // includes, the last '%'.
        int index = isBytes ? text.lastIndexOf(' ') + 1 : text.lastIndexOf('%');
        // No space gives index 0 and a trailing space gives the length, so both return null. So
        // does a '%' that is missing or comes first.
        if (index <= 0 || index >= text.length()) {
            return null;
        }
        SpannableString spannable = new SpannableString(text);
        // SPAN_EXCLUSIVE_EXCLUSIVE: text inserted at either edge does not take the size.
        spannable.setSpan(span, index, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /** True when the array holds the item. */
    public static boolean contains(Object[] array, Object item) {
        for (Object element : array) {
            // A null item matches null elements. Other items match by equals.
            if (element == item || (element != null && element.equals(item))) {
                return true;
            }
        }
        return false;
    }
}
