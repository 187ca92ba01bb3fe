/*
 * Checks the calendar arithmetic of TimeRange and TimeUtils and the text that ByteFormatter and
 * DurationFormatter produce for fixed inputs. The default time zone and locale are JVM-wide, so
 * tests that depend on them set them and restore the saved values in a finally block. The at
 * helper builds expected instants in the current default zone, so it only gives the intended
 * values after the zone has been set.
 */
package com.opera.max.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.opera.max.web.TrafficCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/** The rules of the shared time ranges and the byte and duration formats. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    /**
     * Fixed-length units for arithmetic only; local days can be 23 or 25 hours long, which is why
     * calendar expectations are built with at.
     */
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    /**
     * Local wall-clock time in the default zone, with a zero-based month as in Calendar; seconds
     * and milliseconds are zero.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = new GregorianCalendar(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void timeRangeDayAndMonthArithmeticFollowsTheLocalCalendar() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        // Berlin switches to daylight saving time on the checked date, giving a day shorter than
        // 24 hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // 2024-03-31 has 23 hours here (clocks go forward at 02:00).
            long dstDay = at(2024, Calendar.MARCH, 31, 0, 0);
            // Even 23:59 on the short day maps back to its midnight.
            assertEquals(dstDay, TimeRange.startOfDay(at(2024, Calendar.MARCH, 31, 23, 59)));
            // Adding 24 hours to that midnight would give 01:00 on April 1, so this match shows
            // that addDays steps by calendar date.
            assertEquals(at(2024, Calendar.APRIL, 1, 0, 0), TimeRange.addDays(dstDay, 1));
            assertEquals(23 * HOUR, TimeRange.addDays(dstDay, 1) - dstDay);
            // daysBetween counts date changes, not elapsed time: 23:00 on March 30 to 00:30 on
            // April 1 is only 24.5 hours but two days, and with the arguments swapped the count is
            // negative.
            assertEquals(2, TimeRange.daysBetween(at(2024, Calendar.MARCH, 30, 23, 0), at(2024, Calendar.APRIL, 1, 0, 30)));
            assertEquals(-2, TimeRange.daysBetween(at(2024, Calendar.APRIL, 1, 8, 0), at(2024, Calendar.MARCH, 30, 23, 0)));

            // Months: start, next start across the year end, leap February.
            assertEquals(at(2024, Calendar.FEBRUARY, 1, 0, 0), TimeRange.getMonthStart(at(2024, Calendar.FEBRUARY, 29, 18, 0)));
            // February 29 exists in 2024, lies in February and is followed by March 1.
            assertEquals(at(2024, Calendar.MARCH, 1, 0, 0), TimeRange.getNextMonthStart(at(2024, Calendar.FEBRUARY, 29, 18, 0)));
            // The next month start rolls over into the next year.
            assertEquals(at(2025, Calendar.JANUARY, 1, 0, 0), TimeRange.getNextMonthStart(at(2024, Calendar.DECEMBER, 31, 23, 59)));

            // Weeks start on the locale's first day.
            Locale.setDefault(Locale.GERMANY);
            // March 31, 2024 is a Sunday. With the German locale weeks start on Monday, so it
            // belongs to the week from March 25; with the US locale weeks start on Sunday, so it
            // starts its own week.
            assertEquals(at(2024, Calendar.MARCH, 25, 0, 0), TimeRange.startOfWeek(at(2024, Calendar.MARCH, 31, 12, 0)));
            Locale.setDefault(Locale.US);
            assertEquals(at(2024, Calendar.MARCH, 31, 0, 0), TimeRange.startOfWeek(at(2024, Calendar.MARCH, 31, 12, 0)));

            // A range holds its start but not its end.
            TimeRange today = TimeRange.today();
            // Ranges are half-open: the start is inside and the end is not.
            assertTrue(today.contains(today.getStart()) && !today.contains(today.getEnd()));
            assertTrue(TimeRange.isToday(TimeRange.now()) && !TimeRange.isYesterday(TimeRange.now()));
            // One millisecond before today's start already counts as yesterday.
            assertTrue(TimeRange.isYesterday(today.getStart() - 1));

            // Network periods are local days; a period end belongs to the period it ends.
            long noon = at(2024, Calendar.MARCH, 31, 12, 0);
            // The period end for noon on the short day is the next local midnight. Passing that
            // end in again returns the same value, so an end belongs to the period it closes.
            long end = TimeUtils.periodEnd(noon);
            assertEquals(at(2024, Calendar.APRIL, 1, 0, 0), end);
            assertEquals(end, TimeUtils.periodEnd(end));
            // TimeRange.of rebuilds the whole period from its end, back to the short day's
            // midnight.
            TimeRange period = TimeRange.of(end);
            assertEquals(dstDay, period.getStart());
            assertEquals(end, period.getEnd());
            assertTrue(period.contains(noon));

            // Report slots are whole 24 h slots from the epoch.
            assertEquals(19813 * DAY, TimeRange.slotStart(19813 * DAY + 5 * HOUR));
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void byteFormatterPicksTheUnitByTheReferenceAndKeepsOneDecimalFromMegabytes() {
        Locale locale = Locale.getDefault();
        // The decimal separator in the expected strings depends on the default locale, so US is
        // fixed here.
        Locale.setDefault(Locale.US);
        try {
            // The second argument picks the unit. 1023 stays in bytes, and 1536 bytes in KB is
            // 1.5, shown as 2 with no decimal.
            assertEquals("1023 B", ByteFormatter.formatBytes(1023, 1023));
            assertEquals("2 KB", ByteFormatter.formatBytes(1536, 1536));
            // 1572864 bytes is exactly 1.5 MB and keeps one decimal. 150 MB below shows none, so
            // the decimal depends on the value's size as well as its unit.
            assertEquals("1.5 MB", ByteFormatter.formatBytes(1572864, 1572864));
            assertEquals("150 MB", ByteFormatter.formatBytes(150L << 20, 150L << 20));
            // The 1 GB reference, not the value, chooses GB; 2^31 bytes then reads 2.0 GB.
            assertEquals("2.0 GB", ByteFormatter.formatBytes(2L << 30, 1L << 30));
            // TB is the largest unit here, so 2^50 bytes stays in TB as 1024.
            assertEquals("1024 TB", ByteFormatter.formatBytes(1L << 50, 1L << 50));

            // Shown in a larger reference unit a small value reads as zero and needs its own unit.
            String small = ByteFormatter.formatBytes(4096, 3L << 20);
            // 4096 bytes against a 3 MB reference is about 0.0039 MB and rounds to 0.0.
            // needsFullFormat flags that text, while "4 KB" already shows the value.
            assertEquals("0.0 MB", small);
            assertTrue(ByteFormatter.needsFullFormat(4096, small));
            assertFalse(ByteFormatter.needsFullFormat(4096, "4 KB"));

            // Savings are the excess sent, rounded the way they are shown.
            TrafficCounter counter = new TrafficCounter(1000, 1000 + 1636000, 0);
            // The saved bytes are 1636000, the difference of the counter's first two figures.
            // roundedExcess returns the bytes of the shown text: 1636000 is about 1.56 MB, shown
            // as 1.6 MB, and 1.6 × 1048576 = 1677721.6 rounds to 1677722. 3000 bytes shows as 3
            // KB, which is 3072.
            assertEquals(1636000, ByteFormatter.getSavedBytes(counter));
            assertEquals(1677722, ByteFormatter.roundedExcess(counter)); // "1.6 MB"
            assertEquals(3072, ByteFormatter.roundedExcess(new TrafficCounter(0, 3000, 0))); // "3 KB"

            // The unit (or the percent sign) gets the span; text without one gets none.
            Spanned units = (Spanned) ByteFormatter.styleUnits("1.5 MB");
            // In "1.5 MB" the span covers characters 4 to 6, the unit after the space. Text with
            // no unit gives null instead of an unstyled copy.
            RelativeSizeSpan half = units.getSpans(0, units.length(), RelativeSizeSpan.class)[0];
            assertEquals(4, units.getSpanStart(half));
            assertEquals(6, units.getSpanEnd(half));
            assertNull(ByteFormatter.styleUnits("512"));
            assertNull(ByteFormatter.formatWithSuffix(false, "42", 12));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void durationFormatterGivesHoursAndMinutesOrDaysAndHours() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        long minute = 60000L;
        // With true the output is hours and minutes: under one minute reads "<1m", or an empty
        // string when the extra flag is set.
        assertEquals("<1m", DurationFormatter.format(context, minute - 1, true));
        assertEquals("", DurationFormatter.format(context, minute - 1, true, true));
        // The 59999 ms left over is under a minute and is dropped, and a zero minutes part is left
        // out. Hours never turn into days, as 26h 5m shows.
        assertEquals("2h", DurationFormatter.format(context, 2 * HOUR + 59999, true));
        assertEquals("3h 20m", DurationFormatter.format(context, 3 * HOUR + 20 * minute, true));
        assertEquals("26h 5m", DurationFormatter.format(context, 26 * HOUR + 5 * minute, true));

        // With false the output is days and hours: under an hour reads "<1h", and minutes are
        // dropped, so 5h 59m reads "5h".
        assertEquals("<1h", DurationFormatter.format(context, HOUR - 1, false));
        assertEquals("5h", DurationFormatter.format(context, 5 * HOUR + 59 * minute, false));
        assertEquals("2d 5h", DurationFormatter.format(context, 2 * DAY + 5 * HOUR, false));

        // Each TimeRange here is built from a start and a length; the lengths DAY, 3 HOUR and 0
        // add up to DAY + 3 HOUR.
        assertEquals(DAY + 3 * HOUR, DurationFormatter.totalDuration(Arrays.asList(
                new TimeRange(0, DAY), new TimeRange(5 * DAY, 3 * HOUR), new TimeRange(9 * DAY, 0))));
    }
}
