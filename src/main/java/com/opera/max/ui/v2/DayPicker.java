/*
 * Day-level picker built on BasePicker: it supplies a DayPickerHeader as its adapter and sets the
 * title for a selected time, using localized Today and Yesterday labels or a short month-and-day
 * date.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import com.opera.max.R;
import com.opera.max.util.TimeRange;

public class DayPicker extends BasePicker {

    private String todayLabel;
    private String yesterdayLabel;

    public DayPicker(Context context) {
        super(context);
        loadLabels(context);
    }

    public DayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadLabels(context);
    }

    public DayPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadLabels(context);
    }

    /**
     * Each constructor calls this after super, so both labels come from string resources of the
     * given context.
     */
    private void loadLabels(Context context) {
        todayLabel = context.getString(R.string.v2_label_today);
        yesterdayLabel = context.getString(R.string.v2_label_yesterday);
    }

    @Override
    protected final MonthPickerAdapter createAdapter(int min) {
        return new DayPickerHeader(this, this, min);
    }

    @Override
    protected final void onTimeSelected(long time) {
        // Today is checked before yesterday; any other time is formatted without the year, so two
        // dates exactly a year apart produce the same title.
        String title;
        if (TimeRange.isToday(time)) {
            title = todayLabel;
        } else if (TimeRange.isYesterday(time)) {
            title = yesterdayLabel;
        } else {
            title = DateUtils.formatDateTime(getContext(), time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        }
        titleView.setText(title);
    }

}
