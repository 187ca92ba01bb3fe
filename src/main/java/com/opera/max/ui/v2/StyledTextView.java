/*
 * Text view that switches between two text appearances, read from custom attributes, according to
 * its enabled state.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.opera.max.R;

public class StyledTextView extends TextView {
	private static final int[] TEXT_APPEARANCE_ATTRS = new int[] {
			R.attr.textAppearanceEnabled,
			R.attr.textAppearanceDisabled
	};

	/**
	 * -1 means no appearance was given, and applyAppearance then leaves the text style alone; the
	 * context-only constructor never reads attributes, so both stay -1.
	 */
	private int enabledTextAppearance = -1;
	private int disabledTextAppearance = -1;

	public StyledTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	public StyledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public StyledTextView(Context context) {
		super(context);
	}

	private void readAttributes(AttributeSet attrs) {
		TypedArray ta = getContext().obtainStyledAttributes(attrs, TEXT_APPEARANCE_ATTRS);

		try {
			// Falls back to -1 when the attribute is absent.
			enabledTextAppearance = ta.getResourceId(0, enabledTextAppearance);
			disabledTextAppearance = ta.getResourceId(1, disabledTextAppearance);
		} finally {
			ta.recycle();
		}

		applyAppearance(isEnabled());
	}

	private void applyAppearance(boolean enabled) {
		int appearance = enabled ? enabledTextAppearance : disabledTextAppearance;
		if (appearance != -1) {
			setTextAppearance(getContext(), appearance);
		}
	}

	@Override
	public void setEnabled(boolean newState) {
		boolean oldState = isEnabled();
		super.setEnabled(newState);

		// Reapplies only when the enabled state actually changes.
		if (newState != oldState) {
			applyAppearance(newState);
		}
	}
}
