package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.TimeRange;
import com.opera.max.util.UsageEventLogger;

/**
 * This class is the superclass of both picker implementations, the monthly picker and the daily picker.
 * Clicking the picker shows a popup listing the items of its adapter.
 */
public abstract class BasePicker extends LinearLayout implements ViewEventListener {

	private static final int[] TEXT_ATTRS = new int[]
			{
					R.attr.textAppearanceEnabled,
					R.attr.textAppearanceDisabled,
			};

	/**
	 * Notified when the selected interval changes.
	 */
	ResultListener listener;

	protected TextView titleView;

	MonthPickerAdapter adapter;

	private MonthPickerPopup popup;

	/**
	 * -1 means no time has been selected yet.
	 */
	long selectedTime = -1;

	/**
	 * Creates the adapter providing the items of the popup list.
	 *
	 * @param highlightIndex The value passed to initAdapter.
	 * @return The adapter for the popup list.
	 */
	protected abstract MonthPickerAdapter createAdapter(final int highlightIndex);

	/**
	 * Text appearances of the title for the enabled and disabled state, -1 if not set.
	 *
	 * @see BasePicker#onFinishInflate()
	 */
	private int enabledAppearance = -1;
	private int disabledAppearance = -1;

	protected BasePicker(Context context) {
		super(context);
	}

	protected BasePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	protected BasePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	/**
	 * Fill out the two text appearance resource values from the passed in styled attributes from XML.
	 *
	 * @param attrs The attributes of the XML tag.
	 */
	private void readAttributes(AttributeSet attrs) {
		TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, TEXT_ATTRS);
		try {
			enabledAppearance = styledAttributes.getResourceId(0, enabledAppearance);
			disabledAppearance = styledAttributes.getResourceId(1, disabledAppearance);
		} finally {
			styledAttributes.recycle();
		}
	}

	/**
	 * Applies the selected interval: updates the selected time and notifies the listener, if it changed.
	 *
	 * @param picker The picker to update.
	 * @param interval The selected interval.
	 */
	static void selectInterval(BasePicker picker, TimeRange interval) {
		if (picker.selectedTime != interval.getStart()) {
			picker.setSelectedTime(interval.getStart());
			if (picker.listener != null) {
				picker.listener.onResult(interval);
			}
		}
	}

	/**
	 * Set the text appearance of the title based on the saved (enabled, disabled) values.
	 *
	 * @param enabled Whether to use the enabled value.
	 */
	private void applyTextAppearance(final boolean enabled) {
		if (enabled) {
			// Without the attribute the title keeps the appearance from its layout.
			if (enabledAppearance == -1) {
				return;
			}
			titleView.setTextAppearance(getContext(), enabledAppearance);
		} else {
			if (disabledAppearance == -1) {
				return;
			}
			titleView.setTextAppearance(getContext(), disabledAppearance);
		}
	}

	public final void selectDefault() {
		// The highlight index -3 is passed to createAdapter as it stands.
		initAdapter(-3);
	}

	protected abstract void onTimeSelected(final long time);

	public final void onPickerEvent(final VisibilityAction action) {
		switch (action) {
			case REMOVE: {
				// REMOVE releases the adapter's listeners and tasks; the picker must not use its
				// adapter afterwards.
				adapter.unregisterListeners();
				break;
			}
		}
	}

	protected final void refreshPopup() {
		popup.refreshWidth();
	}

	// Makes the picker clickable and creates its adapter and popup.
	public final void initAdapter(int selectedIndex) {
		setClickable(true);
		adapter = createAdapter(selectedIndex);
		popup = new MonthPickerPopup(this);
	}

	// Stores the selected time and passes it to the adapter and the subclass.
	public final void setSelectedTime(final long time) {
		selectedTime = time;
		adapter.setSelectedTime(time);
		onTimeSelected(time);
	}

	// Dismisses the popup when the picker leaves the window.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		titleView = (TextView) findViewById(R.id.v2_date_month_line1);
		applyTextAppearance(isEnabled());
	}


	// Shows the popup on click, unless a click listener handled it or it is already showing.
	@Override
	public boolean performClick() {
		// A click handled by an attached click listener does not open the popup.
		if (!super.performClick() && !popup.isShowing()) {
			if (this instanceof DayPicker) {
				UsageEventLogger.logDailyPickerClicked();
			} else if (this instanceof MonthPicker) {
				UsageEventLogger.logMonthlyPickerClicked();
			}
			popup.show();
		}
		return true;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// If nothing has changed, don't get excited about it.
		if (enabled != titleView.isEnabled()) {
			titleView.setEnabled(enabled);
			applyTextAppearance(enabled);
		}
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}
}
