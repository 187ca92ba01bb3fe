/*
 * Shows one savings-milestone row: a timestamp, a dot on the timeline line, and a title built from
 * a resource template with the saved byte count put in. onFinishInflate caches the child views,
 * the inactive color, the template and the index of its placeholder. bind then compares each input
 * with the last values it stored and touches only the views whose content changed. remindLater and
 * dontShowAgain update RatePromptManager and ask the timeline set through setTimeline to refresh,
 * so that refresh only happens if setTimeline was called first.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.ByteFormatter;
import com.opera.max.util.StringUtils;
import com.opera.max.web.LocaleUtils;

public class TimelineItemSavingsMilestone extends LinearLayout {
	private TimelineSegment segment;

	private TextView stamp; // v2_timeline_item_stamp
	private TextView eventTitle; // v2_timeline_item_event_title
	
	/**
	 * Both start at -1, and bind clamps its inputs to zero or more, so the first bind always
	 * differs and fills the stamp and title.
	 */
	private long stampTime = -1;
	private long savings = -1;	 // savings in bytes
	/**
	 * The last formatted byte text; when a new byte count formats to the same text, the span
	 * building and setText are skipped.
	 */
	private String lastSavingsText;
	
	/**
	 * Both flags start false, which matches the segment drawn by the initial updateSegment call in
	 * onFinishInflate, so bind redraws the segment only when a flag changes.
	 */
	private boolean firstInGroup;
	private boolean lastInGroup;
	
	private int inactiveColor;
	
	private String savedMoreThanText;
	/**
	 * Index of "%1$s" in the template, or -1 when it is missing; at -1, bind never changes the
	 * title.
	 */
	private int placeholderIndex;
	private TimelineBase timeline;

	private void updateSegment() {
		// A color of 0 leaves out that half of the line: none above the group's first row and none
		// below its last; otherwise it is drawn in the inactive color.
		int topColor = firstInGroup ? 0 : inactiveColor;
		int bottomColor = lastInGroup ? 0 : inactiveColor;
		segment.setProps(TimelineSegment2.dotCenter(getContext(), CompressionState.INACTIVE, topColor, bottomColor));
	}
	
	/**
	 * Resets the rate prompt's cooldown and then requests a refresh; with no timeline set, only
	 * the cooldown is reset.
	 */
	protected final void remindLater() {
		RatePromptManager.getInstance(getContext()).resetCooldown();
		assert(timeline != null);
		if (timeline != null)
			timeline.requestRefresh();
	}
	
	/**
	 * Negative inputs trip the assert in debug builds and are clamped to 0 otherwise, so the -1
	 * sentinels can never match a bound value.
	 */
	public final void bind(long stampTime, long savings, boolean firstInGroup, boolean lastInGroup) {
		assert(stampTime >= 0 && savings >= 0);
		if (stampTime < 0)
			stampTime = 0;
		if (savings < 0)
			savings = 0;
		
		if (this.stampTime != stampTime) {
			this.stampTime = stampTime;
			SpannableString stampNew  = LocaleUtils.formatTimeStamp(getContext(), stampTime);
			String stampCurText = stamp.getText().toString();
			
			// Two times that format to the same text (for example, in the same displayed minute)
			// leave the stamp view untouched.
			if (!StringUtils.areEqual(stampNew.toString(), stampCurText))
				stamp.setText(stampNew, TextView.BufferType.SPANNABLE);
		}
		
		if (this.firstInGroup != firstInGroup || this.lastInGroup != lastInGroup) {
			this.firstInGroup = firstInGroup;
			this.lastInGroup = lastInGroup;
			updateSegment();
		}
		
		if (this.savings != savings) {
			this.savings = savings;
			
 	    	if (placeholderIndex >= 0) {
				String savingsText = ByteFormatter.formatBytes(savings, savings);
				if (!StringUtils.areEqual(lastSavingsText, savingsText)) {
					lastSavingsText = savingsText;
					
					// The last space is taken to separate the number from its unit, and it is
					// removed. For example, "12.5 MB" gives i = 4 and "12.5MB", where i is now the
					// index at which the unit starts.
					int i = savingsText.lastIndexOf(' ');
					assert(i > 0);
					if (i > 0)
						savingsText = savingsText.substring(0, i) + savingsText.substring(i + 1); // remove the last space
					
					SpannableStringBuilder ssb = new SpannableStringBuilder(savedMoreThanText);
					// Replaces the four characters of "%1$s" with the compact value.
					ssb.replace(placeholderIndex, placeholderIndex + 4, savingsText);
					
					ssb.setSpan(
							new TextAppearanceSpan(getContext(), R.style.v2_text_appearance_timeline_item_event_title_savings),
							placeholderIndex,
							placeholderIndex + savingsText.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					// Shrinks only the unit to 70%. With placeholderIndex 10 and "12.5MB", the
					// span covers indexes 14 to 16.
					if (i > 0) {
						ssb.setSpan(new RelativeSizeSpan(0.7f),
								i + placeholderIndex,
								placeholderIndex + savingsText.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					
					eventTitle.setText(ssb, TextView.BufferType.SPANNABLE);
 	    		}
			}
		}
	}

	/**
	 * Mutes the rate prompt and then requests a refresh when a timeline is set.
	 */
	protected final void dontShowAgain() {
		RatePromptManager.getInstance(getContext()).mute();
		assert(timeline != null);
		if (timeline != null)
			timeline.requestRefresh();
	}
	
	public TimelineItemSavingsMilestone(Context context) {
		super(context);
	}

	public TimelineItemSavingsMilestone(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimelineItemSavingsMilestone(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns -1 until the first bind; after that it returns the bound value, which is never
	 * negative.
	 */
	protected long getSavings() {
		return this.savings;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
        this.stamp = (TextView) findViewById(R.id.v2_timeline_item_stamp);
		
		this.segment = (TimelineSegment) findViewById(R.id.v2_timeline_item_segment);
		
		this.eventTitle = (TextView) findViewById(R.id.v2_timeline_item_event_title);
		
		inactiveColor = TimelineResources.getInstance(getContext()).getColor(CompressionState.INACTIVE);
		
		savedMoreThanText = getResources().getString(R.string.v2_saved_more_than);
		placeholderIndex = savedMoreThanText.indexOf("%1$s");
		assert(placeholderIndex >= 0);
		// Without a placeholder, the raw template is shown once here and bind leaves it as it is.
		if (placeholderIndex < 0) {
			eventTitle.setText(savedMoreThanText);
		}
		
		// Draws both halves of the line in the inactive color, because both group flags are still
		// false.
		updateSegment(); // initial update of segment on/off
	}

	public void setTimeline(TimelineBase timeline) {
		this.timeline = timeline;
	}
}
