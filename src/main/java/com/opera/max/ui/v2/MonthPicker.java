/*
 * Month version of the picker. It loads the current-month label at construction, and when a time
 * is selected it titles itself with the localized month and year, or with that label when the time
 * falls in the current month.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import com.opera.max.R;
import com.opera.max.util.TimeRange;

public class MonthPicker extends BasePicker {

	private String thisMonthLabel;

	public MonthPicker(Context context) {
		super(context);

		loadLabels(context);
	}

	public MonthPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadLabels(context);
	}

	public MonthPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		loadLabels(context);
	}

	private void loadLabels(Context context) {
		thisMonthLabel = context.getString(R.string.v2_label_this_month);
	}

	/**
	 * Supplies a YearPicker as the adapter for the given layout id.
	 */
	@Override
	protected final MonthPickerAdapter createAdapter(int inflateId) {
		return new YearPicker(this, inflateId);
	}

	@Override
	protected final void onTimeSelected(long time) {
		// FORMAT_NO_MONTH_DAY drops the day, so the title shows only the month and year.
		String text = DateUtils.formatDateTime(getContext(), time,
				DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY);
		if (TimeRange.isThisMonth(time))
			text = thisMonthLabel;

		titleView.setText(text);
	}
}
