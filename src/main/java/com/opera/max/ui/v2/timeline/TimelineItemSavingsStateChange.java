/*
 * Shows a row for a change in the savings level: a timestamp, a dot, and a colored card whose
 * title and prompt depend on whether the state is EXPIRED, CRITICAL or NORMAL. bind updates the
 * stamp whenever its text differs, but rebuilds the dot, card and texts only when the state, the
 * triggered flag or a segment flag differs from the previous bind. onFinishInflate must run before
 * bind, because it caches the views and the inactive color.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.StringUtils;
import com.opera.max.web.LocaleUtils;

public class TimelineItemSavingsStateChange extends LinearLayout {
    /**
     * The segment from the previous bind; it is null until the first bind, which forces a full
     * update.
     */
    private SavingsStateChangeSegment state;
    private boolean segmentTopOn;
    private boolean segmentBottomOn;
    private int inactiveColor;

    private TextView stamp; // v2_timeline_item_savings_state_change_stamp
    private TimelineSegment segment; // v2_timeline_item_segment
    private View layout;
    private TextView title; // v2_timeline_item_savings_state_change_title
    private TextView prompt; // v2_timeline_item_savings_state_change_prompt

    public TimelineItemSavingsStateChange(Context context) {
        super(context);
    }

    public TimelineItemSavingsStateChange(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemSavingsStateChange(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * stateChange must be non-null, because its start time and state are read straight away.
     */
    public final void bind(SavingsStateChangeSegment stateChange, boolean segmentTopOn, boolean segmentBottomOn) {
        SpannableString stampNew = LocaleUtils.formatTimeStamp(getContext(), stateChange.getStart());
        String stampCurText = stamp.getText().toString();

        if (!StringUtils.areEqual(stampNew.toString(), stampCurText))
            stamp.setText(stampNew, TextView.BufferType.SPANNABLE);

        // Clickability is not among the compared values, so a change in isClickable alone does not
        // refresh the prompt until one of these values also changes.
        if (state == null || this.segmentTopOn != segmentTopOn || this.segmentBottomOn != segmentBottomOn
                || state.getState() != stateChange.getState() || state.isTriggered() != stateChange.isTriggered()) {

            // An on flag gives color 0 for that half of the line; an off flag gives the inactive
            // color.
            int segmentTopColor = segmentTopOn ? 0 : inactiveColor;
            int segmentBottomColor = segmentBottomOn ? 0 : inactiveColor;

            // The default case and any state not listed leave the views as they were, although the
            // new segment is still stored below.
            switch (stateChange.getState()) {
                case EXPIRED: {
                    // EXPIRED always uses the SAVINGS_OFF dot, whatever the triggered flag is.
                    segment.setProps(TimelineSegment2.dotCenter(getContext(), CompressionState.SAVINGS_OFF, segmentTopColor, segmentBottomColor));
                    layout.setBackgroundResource(R.drawable.v2_card_arrow_red);
                    title.setText(R.string.v2_out_of_savings);
                    // A clickable row asks the user to charge up; otherwise it only reports that
                    // savings are paused.
                    prompt.setText(isClickable() ? R.string.v2_touch_to_charge_up : R.string.v2_savings_paused);
                    break;
                }

                // CRITICAL shows the WARNING dot only when triggered, and SAVINGS_OFF otherwise.
                case CRITICAL: {
                    segment.setProps(TimelineSegment2.dotCenter(getContext(),
                            stateChange.isTriggered() ? CompressionState.WARNING : CompressionState.SAVINGS_OFF,
                            segmentTopColor, segmentBottomColor));
                    layout.setBackgroundResource(R.drawable.v2_card_arrow_orange);
                    title.setText(R.string.v2_low_on_savings);
                    prompt.setText(isClickable() ? R.string.v2_touch_to_charge_up : R.string.v2_running_low_on_savings);
                    break;
                }

                // NORMAL shows the COMPRESSED dot only when triggered; its title and prompt do not
                // depend on clickability.
                case NORMAL: {
                    segment.setProps(TimelineSegment2.dotCenter(getContext(),
                            stateChange.isTriggered() ? CompressionState.COMPRESSED : CompressionState.SAVINGS_OFF,
                            segmentTopColor, segmentBottomColor));
                    layout.setBackgroundResource(R.drawable.v2_card_arrow_green);
                    title.setText(R.string.v2_full_savings_title);
                    prompt.setText(R.string.v2_full_savings_message);
                    break;
                }

                default: {
                    break;
                }
            }
        }

        // These are stored even when nothing was redrawn, so the next bind compares against the
        // latest values.
        this.state = stateChange;
        this.segmentTopOn = segmentTopOn;
        this.segmentBottomOn = segmentBottomOn;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inactiveColor = TimelineResources.getInstance(getContext()).getColor(CompressionState.INACTIVE);
        stamp = (TextView) findViewById(R.id.v2_timeline_item_savings_state_change_stamp);
        segment = (TimelineSegment) findViewById(R.id.v2_timeline_item_segment);
        layout = findViewById(R.id.v2_timeline_item_savings_state_change_layout);
        title = (TextView) findViewById(R.id.v2_timeline_item_savings_state_change_title);
        prompt = (TextView) findViewById(R.id.v2_timeline_item_savings_state_change_prompt);
    }
}
