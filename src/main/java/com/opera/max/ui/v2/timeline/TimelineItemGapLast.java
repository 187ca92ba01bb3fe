/*
 * Draws the final gap segment as a dotted inactive line, using lineParts with the INACTIVE color
 * for both parts. It is set once in onFinishInflate, and the row has no bind.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.opera.max.R;

public class TimelineItemGapLast extends LinearLayout {
    public TimelineItemGapLast(Context context) {
        super(context);
    }

    public TimelineItemGapLast(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemGapLast(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        TimelineSegment segment = (TimelineSegment)findViewById(R.id.v2_timeline_item_segment);
        int inactiveColor = TimelineResources.getInstance(getContext()).getColor(CompressionState.INACTIVE);
        segment.setProps(TimelineSegment2.lineParts(LineStyle.DOTTED, inactiveColor, inactiveColor));
    }
}
