/*
 * Shows an average-savings row: a centered compressed dot, a time stamp and a "N%" title.
 * onFinishInflate builds two segment shapes once, and bind picks partialProps for the first row,
 * which drops the connector on the previous side (color 0), or fullProps, which has inactive
 * connectors on both sides. bind sets text only when the start time or whole percent differs from
 * the last values it stored.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.web.LocaleUtils;

public class TimelineItemAvgSavings extends LinearLayout {
    private TextView stampText;
    private TextView titleText;
    private TimelineSegment segment;
    private TimelineSegment2 fullProps;
    private TimelineSegment2 partialProps;

    /**
     * Both start at 0, so a first bind whose time or percent is 0 leaves that text as the layout
     * had it.
     */
    private int lastPercent;
    private long lastSavings;

    public TimelineItemAvgSavings(Context context) {
        super(context);
    }

    public TimelineItemAvgSavings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemAvgSavings(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void bind(AvgSavingsSegment avgSavings, boolean isFirst) {
        segment.setProps(isFirst ? partialProps : fullProps);
        long time = avgSavings.getStart();
        if (lastSavings != time) {
            lastSavings = time;
            SpannableString s = LocaleUtils.formatTimeStamp(getContext(), time);
            stampText.setText(s, TextView.BufferType.SPANNABLE);
        }

        // The cast truncates: an average of 0.456 gives 45.6, then 45.
        int percent = (int)(avgSavings.getAvgSavings() * 100.0f);
        if (lastPercent != percent) {
            lastPercent = percent;
            String percentStr = Integer.toString(percent) + "%";
            String title = getResources().getString(R.string.v2_timeline_avg_savings_title_fmt, percentStr);
            titleText.setText(title);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        stampText = (TextView)findViewById(R.id.v2_timeline_item_avg_savings_stamp);
        segment = (TimelineSegment)findViewById(R.id.v2_timeline_item_segment);

        int inactiveColor = TimelineResources.getInstance(getContext()).getColor(CompressionState.INACTIVE);

        fullProps = TimelineSegment2.dotCenter(getContext(), CompressionState.COMPRESSED, inactiveColor, inactiveColor);
        partialProps = TimelineSegment2.dotCenter(getContext(), CompressionState.COMPRESSED, 0, inactiveColor);
        segment.setProps(fullProps);

        titleText = (TextView)findViewById(R.id.v2_timeline_item_avg_savings_title);
    }
}
