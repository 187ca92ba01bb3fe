/*
 * Shows a row summarizing a Wi-Fi period, with the formatted Wi-Fi time put into a message
 * template. The segments above and below are both set once at inflate to a solid line in the
 * inactive color.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.DurationFormatter;

public class TimelineItemWifiUsagePeriod extends LinearLayout {
	private TextView message;
	private String usageFormat;

	public TimelineItemWifiUsagePeriod(Context context) {
		super(context);
	}

	public TimelineItemWifiUsagePeriod(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimelineItemWifiUsagePeriod(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * wifiUsage must be non-null, and onFinishInflate must have run so that the message view and
	 * the template exist.
	 */
	public final void bind(WifiUsageSegment wifiUsage) {
		// The Wi-Fi time is passed to DurationFormatter and inserted into the
		// resource's format string. The text is reset on every bind, without a change check.
		String usage = String.format(
				usageFormat, DurationFormatter.format(getContext(), wifiUsage.getWifiTime(), false, false));
		
		this.message.setText(usage);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.message = (TextView) findViewById(R.id.v2_timeline_item_wifi_message);
		// Read once. The template needs exactly one format specifier for the duration:
		// String.format throws if the template has more specifiers than arguments, and if it has
		// none, the duration is left out.
		usageFormat = getResources().getString(R.string.v2_timeline_item_wifi_usage);

		// Both segments share one color and are never changed again by bind.
		int inactiveColor = TimelineResources.getInstance(getContext()).getColor(CompressionState.INACTIVE);
		((TimelineSegment)findViewById(R.id.v2_timeline_item_segment_top)).setProps(TimelineSegment2.line(LineStyle.SOLID, inactiveColor));
		((TimelineSegment)findViewById(R.id.v2_timeline_item_segment_bottom)).setProps(TimelineSegment2.line(LineStyle.SOLID, inactiveColor));
	}
}
