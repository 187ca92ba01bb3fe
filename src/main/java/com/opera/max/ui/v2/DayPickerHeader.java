/*
 * Builds the header and seven day items of a week-based picker, starting from the week that holds
 * the current time. The prev and next buttons step weekStart by one week; setWeekStart then moves
 * each day item to its new date, refreshes the items and the popup, and updates the range and
 * week-number text. The prev button is hidden while weekStart is below the 608400000 threshold,
 * and reload() snaps back to the week holding selectedTime.
 */
package com.opera.max.ui.v2;

import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.TimeRange;
import com.opera.max.util.UsageEventLogger;

import java.util.Calendar;

public final class DayPickerHeader extends MonthPickerAdapter {
    private final String weekLabel;
    final DayPicker picker;
    long weekStart;
    private final TextView headerLine1;
    private final TextView headerLine2;

    public DayPickerHeader(DayPicker picker, ViewGroup parent, int displayType) {
        super(parent.getContext());
        this.picker = picker;
        this.weekLabel = parent.getContext().getString(R.string.v2_label_week);
        // selectedTime is the start of today, which reload() later uses to return to this week.
        long selectedDay = TimeRange.now();
        this.weekStart = TimeRange.startOfWeek(selectedDay);
        this.selectedTime = TimeRange.startOfDay(selectedDay);

        long time = weekStart;
        // Item i starts i days after weekStart, so the seven items cover exactly one week.
        for (int i = 0; i < 7; i++) {
            items.add(new DayPickerDay(callbacks, displayType, time));
            time = TimeRange.addDays(time, 1);
        }

        selectedView = inflater.inflate(R.layout.v2_day_picker_header, parent, false);
        selectedView.findViewById(R.id.v2_day_picker_header_text_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header text acts like clicking the first day, but only while that
                // item is enabled.
                if (isEnabled(0)) {
                    performFirstItemClick();
                }
            }
        });

        headerLine1 = (TextView) selectedView.findViewById(R.id.v2_day_picker_header_line1);
        headerLine2 = (TextView) selectedView.findViewById(R.id.v2_day_picker_header_line2);

        updateHeaderText();

        selectedView.findViewById(R.id.v2_picker_header_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsageEventLogger.logDailyPickerDateChanged("not_implemented");
                // Steps back only from at or above the threshold, then hides the button if the new
                // week is below it, so the earliest reachable week is the first one under the
                // threshold.
                if (weekStart >= 608400000L) {
                    setWeekStart(TimeRange.addWeeks(weekStart, -1));
                }

                if (weekStart < 608400000L) {
                    setPrevVisible(false);
                }
            }
        });
        // Hide the previous-week button near the start of the epoch
        if (weekStart < 608400000L) {
            setPrevVisible(false);
        }

        selectedView.findViewById(R.id.v2_picker_header_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsageEventLogger.logDailyPickerDateChanged("not_implemented");
                // Shows the prev button again before advancing when it was hidden for being below
                // the threshold.
                if (weekStart < 608400000L) {
                    setPrevVisible(true);
                }
                setWeekStart(TimeRange.addWeeks(weekStart, 1));
            }
        });
    }

    private void setWeekStart(long weekStart) {
        // Skips all work when the week is unchanged. Otherwise items whose date differs get a new
        // label and load, and every item is refreshed; moving back a week gives item 0 the old
        // weekStart minus seven days.
        if (this.weekStart != weekStart) {
            this.weekStart = weekStart;
            updateHeaderText();

            long time = weekStart;
            for (int i = 0; i < items.size(); i++) {
                DayPickerDay item = (DayPickerDay) items.get(i);
                if (item.dayStart != time) {
                    item.dayStart = time;
                    item.updateLabel();
                }
                refreshItem(item, true);
                time = TimeRange.addDays(time, 1);
            }

            picker.refreshPopup();
        }
    }

    private void setPrevVisible(boolean visible) {
        // INVISIBLE keeps the button's space so the header does not shift, and clearing clickable
        // stops taps on the hidden view.
        View prevButton = (View) selectedView.findViewById(R.id.v2_picker_header_prev);
        prevButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        prevButton.setClickable(visible);
    }

    private void updateHeaderText() {
        // The first line joins the week's first and seventh days, each as abbreviated month and
        // date without a year.
        String line1 = DateUtils.formatDateTime(callbacks.getContext(), weekStart, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        String line2 = DateUtils.formatDateTime(callbacks.getContext(), TimeRange.addDays(weekStart, 6), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        headerLine1.setText(line1 + " - " + line2);

        // Set the additional week of year information
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(weekStart);
        // The number comes from a default-locale Calendar, so week numbering follows the device
        // locale.
        int weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);

        headerLine2.setText(weekLabel + " " + String.valueOf(weekOfYear));
    }

    @Override
    public final void reload() {
        // Recenters on the week containing the selected day; nothing changes if that week is
        // already shown.
        setWeekStart(TimeRange.startOfWeek(selectedTime));
    }
}
