/*
 * Shows the "installed" event card on the timeline with a centered dot and one time stamp.
 * onFinishInflate restyles a shared event card layout (background, icon, title, prompt, hidden
 * menu) and prepares two segment shapes. bind picks the shape and formats the stamp by the period
 * type.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.StringUtils;
import com.opera.max.web.LocaleUtils;

public class TimelineItemMaxInstalled extends LinearLayout {
    private TextView stampText;
    private TimelineSegment segment;
    private TimelineSegment2 activeProps;
    private TimelineSegment2 idleProps;

    public TimelineItemMaxInstalled(Context context) {
        super(context);
    }

    public TimelineItemMaxInstalled(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemMaxInstalled(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void bind(long time, TimelinePeriod timelinePeriod, boolean isCurrent) {
        // The current row uses idleProps, with no connectors. Others use activeProps, which has an
        // inactive connector only on the previous side.
        segment.setProps(isCurrent ? idleProps : activeProps);

        // Monthly periods show a short date without the year; daily periods show the time stamp
        // span. Either is set only when the text differs.
        if (timelinePeriod.isMonthly()) {
            String timeStr = DateUtils.formatDateTime(getContext(), time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR);
            if (!StringUtils.areEqual(timeStr, stampText.getText().toString())) {
                stampText.setText(timeStr);
            }
        } else {
            assert(timelinePeriod.isDaily());
            SpannableString s = LocaleUtils.formatTimeStamp(getContext(), time);
            if (!StringUtils.areEqual(s.toString(), stampText.getText().toString())) {
                stampText.setText(s, TextView.BufferType.SPANNABLE);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        findViewById(R.id.v2_timeline_item_event_layout).setBackgroundResource(R.drawable.v2_card_arrow_dark_gray);
        // The shared card layout has a menu button that this card hides.
        findViewById(R.id.v2_timeline_item_event_menu).setVisibility(GONE);
        ((ImageView)findViewById(R.id.v2_timeline_item_event_icon)).setImageResource(R.drawable.v2_icon_download);
        ((TextView)findViewById(R.id.v2_timeline_item_event_title)).setText(R.string.v2_timeline_opera_max_installed_title);
        ((TextView)findViewById(R.id.v2_timeline_item_event_prompt)).setText(R.string.v2_timeline_opera_max_installed_prompt);

        stampText = (TextView)findViewById(R.id.v2_timeline_item_stamp);
        segment = (TimelineSegment)findViewById(R.id.v2_timeline_item_segment);

        activeProps = TimelineSegment2.dotCenter(getContext(), CompressionState.UNCOMPRESSED,
                TimelineResources.getInstance(getContext()).getColor(CompressionState.INACTIVE), 0);
        idleProps = TimelineSegment2.dotCenter(getContext(), CompressionState.UNCOMPRESSED, 0, 0);

        segment.setProps(idleProps);
    }
}
