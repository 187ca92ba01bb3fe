/*
 * Picks a month within one year. A header shows the year with previous and next buttons, above
 * twelve MonthItems for months 0 to 11. setYear updates the header text and moves every item to
 * the new year, then refreshes it. The previous button is hidden at minYear, and the next button
 * has no upper limit. reload re-applies the year of selectedTime.
 */
package com.opera.max.ui.v2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.UsageEventLogger;

import java.util.Calendar;
import java.util.List;

public final class YearPicker extends MonthPickerAdapter {
    final private int minYear;
    int year;
    private final TextView yearView;

    public YearPicker(ViewGroup parent, int displayMode) {
        super(parent.getContext());

        // minYear is the lowest year the previous button can reach.
        this.minYear = 1970;
        this.year = Calendar.getInstance().get(Calendar.YEAR);

        Calendar now = Calendar.getInstance();
        // Clearing zeroes the other fields, so selectedTime is the first instant of the current
        // year in local time.
        now.clear();
        now.set(Calendar.YEAR, this.year);
        this.selectedTime = now.getTimeInMillis();

        // Adds one item per zero-based month, matching MonthItem's 0 to 11 range.
        for (int i = 0; i <= 11; i++)
            this.items.add(new MonthItem(this.callbacks, displayMode, i, this.year));

        this.selectedView = this.inflater.inflate(R.layout.v2_month_picker_header, parent, false);

        this.yearView = (TextView) this.selectedView.findViewById(R.id.v2_month_picker_header);
        this.yearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // A click on the year text acts as a click on the first item, but only when that
                // item is enabled.
                if (YearPicker.this.isEnabled(0))
                    YearPicker.this.performFirstItemClick();
            }
        });
        this.yearView.setText(String.valueOf(this.year));
        this.selectedView.findViewById(R.id.v2_picker_header_prev).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        UsageEventLogger.logMonthlyPickerDateChanged("not_implemented");
                        // The year steps back only while it is above minYear. From minYear + 1,
                        // one click reaches minYear and hides the button.
                        if (YearPicker.this.year > YearPicker.this.minYear) {
                            YearPicker.this.setYear(YearPicker.this.year - 1);
                        }
                        if (YearPicker.this.year == YearPicker.this.minYear) {
                            YearPicker.this.setPrevButtonEnabled(false);
                        }
                    }
                });
        if (this.year == this.minYear)
            this.setPrevButtonEnabled(false);
        this.selectedView.findViewById(R.id.v2_picker_header_next).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        UsageEventLogger.logMonthlyPickerDateChanged("not_implemented");
                        // Stepping from minYear to minYear + 1 shows the previous button again.
                        YearPicker.this.setYear(YearPicker.this.year + 1);
                        if (YearPicker.this.year == YearPicker.this.minYear + 1) {
                            YearPicker.this.setPrevButtonEnabled(true);
                        }
                    }
                });
    }

    private void setYear(int value) {
        // Setting the same year leaves the header text and the items untouched.
        if (this.year != value) {
            this.year = value;
            this.yearView.setText(String.valueOf(this.year));
            // The cast relies on items holding MonthItems, as the constructor adds them.
            for (UsageItem uitem : (List<UsageItem>) this.items) {
                MonthItem item = (MonthItem) uitem;
                item.setYear(this.year);
                this.refreshItem(item, false);
            }
        }
    }

    final void setPrevButtonEnabled(boolean enabled) {
        View v = this.selectedView.findViewById(R.id.v2_picker_header_prev);
        // INVISIBLE keeps the button's layout space, so the header does not shift when the button
        // is hidden.
        v.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        v.setClickable(enabled);
    }

    @Override
    public final void reload() {
        // The previous and next buttons do not change selectedTime, so reload returns the picker
        // to the year that selectedTime holds.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(this.selectedTime);
        this.setYear(now.get(Calendar.YEAR));
    }
}
