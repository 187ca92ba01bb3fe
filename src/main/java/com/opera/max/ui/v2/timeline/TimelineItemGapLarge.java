/*
 * Draws a long gap as a dotted inactive segment with a text stating its length. The format string
 * comes from the constructors, and the segment is fixed in onFinishInflate.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.DurationFormatter;
import com.opera.max.util.StringUtils;

public class TimelineItemGapLarge extends LinearLayout {
    private TextView detailsText;
    private String detailsFormat;

    public TimelineItemGapLarge(Context context) {
        super(context);
        loadFormat(context);
    }

    public TimelineItemGapLarge(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadFormat(context);
    }

    public TimelineItemGapLarge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadFormat(context);
    }

    private void loadFormat(Context context) {
        detailsFormat = context.getString(R.string.v2_timeline_item_large_gap_details);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        detailsText = (TextView)findViewById(R.id.v2_timeline_item_large_gap_details);

        int inactiveColor = TimelineResources.getInstance(getContext()).getColor(CompressionState.INACTIVE);
        TimelineSegment segment = (TimelineSegment)findViewById(R.id.v2_timeline_item_segment);
        segment.setProps(TimelineSegment2.line(LineStyle.DOTTED, inactiveColor));
    }

    /**
     * An empty duration string is shown as empty rather than wrapped in the format, so a
     * zero-length result gives a blank details line. Text is set only when it changes.
     */
    public void setDuration(long duration) {
        // The two boolean flags select the DurationFormatter variant used for gap details.
        String detailsString = DurationFormatter.format(getContext(), duration, false, true);
        if (!detailsString.isEmpty()) {
            detailsString = String.format(detailsFormat, detailsString);
        }
        if (!StringUtils.areEqual(detailsString, detailsText.getText().toString())) {
            detailsText.setText(detailsString);
        }
    }
}
