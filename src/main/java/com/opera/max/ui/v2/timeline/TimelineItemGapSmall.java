/*
 * Draws a short gap as a solid inactive line. The segment is set once in onFinishInflate, and the
 * row has no bind.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.opera.max.R;

public class TimelineItemGapSmall extends LinearLayout {
    public TimelineItemGapSmall(Context context) {
        super(context);
    }

    public TimelineItemGapSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemGapSmall(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        TimelineSegment segment = (TimelineSegment)findViewById(R.id.v2_timeline_item_segment);
        int inactiveColor = TimelineResources.getInstance(getContext()).getColor(CompressionState.INACTIVE);
        segment.setProps(TimelineSegment2.line(LineStyle.SOLID, inactiveColor));
    }
}
