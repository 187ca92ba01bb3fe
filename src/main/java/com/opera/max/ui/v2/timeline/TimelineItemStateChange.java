/*
 * Shows a row for a change of mode, either TURBO savings or ROAMING: a timestamp, a dot, and a
 * card whose color, icon, title and prompt follow the mode and its flags. bind refreshes the stamp
 * when its text differs. It rebuilds the rest only when the mode, the enabled or active flag, or a
 * segment flag differs from the previous bind, and then stores the new values. onFinishInflate
 * must have cached the views and the inactive color first.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.StringUtils;
import com.opera.max.web.LocaleUtils;

public class TimelineItemStateChange extends LinearLayout {
    /**
     * The segment from the previous bind; it is null until the first bind, which forces a full
     * update.
     */
    private StateChangeSegment state;
    private boolean topOn;
    private boolean bottomOn;
    private int inactiveColor;

    private TextView stamp; // v2_timeline_item_state_change_stamp
    private TimelineSegment segment; // v2_timeline_item_segment
    private View layout;
    private ImageView icon;
    private TextView title; // v2_timeline_item_state_change_title
    private TextView prompt; // v2_timeline_item_state_change_prompt

    public TimelineItemStateChange(Context context) {
        super(context);
    }

    public TimelineItemStateChange(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemStateChange(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * state must be non-null, because it is dereferenced before any check.
     */
    public final void bind(StateChangeSegment state, boolean topOn, boolean bottomOn) {
        SpannableString stampNew = LocaleUtils.formatTimeStamp(getContext(), state.getStart());
        String stampCurText = stamp.getText().toString();

        if (!StringUtils.areEqual(stampNew.toString(), stampCurText))
            stamp.setText(stampNew, TextView.BufferType.SPANNABLE);

        if (this.state == null || this.topOn != topOn || this.bottomOn != bottomOn
                || this.state.getMode() != state.getMode() || this.state.isEnabled() != state.isEnabled()
                || this.state.isActive() != state.isActive()) {
            // An on flag gives color 0 for that half; an off flag gives the inactive color.
            int topColor = topOn ? 0 : inactiveColor;
            int bottomColor = bottomOn ? 0 : inactiveColor;

            // The enabled flag picks the card's color and texts, while the active flag picks the
            // TURBO dot. They are read separately, so an enabled but inactive state shows a green
            // card with a SAVINGS_OFF dot.
            boolean stateOn = state.isEnabled();
            boolean stateActive = state.isActive();

            // Modes other than these two leave the views unchanged, but the state is still stored
            // below.
            switch (state.getMode()) {
                // The icon is the same on/off icon for both values of the enabled flag.
                case TURBO: {
                    segment.setProps(
                            TimelineSegment2.dotCenter(getContext(),
                                    stateActive ? CompressionState.COMPRESSED : CompressionState.SAVINGS_OFF,
                                    topColor, bottomColor));
                    layout.setBackgroundResource(stateOn ? R.drawable.v2_card_arrow_green : R.drawable.v2_card_arrow_red);
                    icon.setImageResource(R.drawable.v2_icon_on_off_large);
                    title.setText(stateOn ? R.string.v2_savings_are_on : R.string.v2_savings_are_off);
                    prompt.setText(stateOn ? R.string.v2_savings_are_on_prompt_timeline
                            : R.string.v2_savings_are_off_prompt_timeline);
                    break;
                }

                // ROAMING always uses the ROAMING dot and the blue card; only the icon and texts
                // follow the enabled flag.
                case ROAMING: {
                    segment.setProps(
                            TimelineSegment2.dotCenter(getContext(), CompressionState.ROAMING, topColor, bottomColor));
                    layout.setBackgroundResource(R.drawable.v2_card_arrow_blue);
                    icon.setImageResource(stateOn ? R.drawable.v2_icon_plane : R.drawable.v2_icon_home);
                    title.setText(stateOn ? R.string.v2_roaming_is_on : R.string.v2_roaming_is_off);
                    prompt.setText(stateOn ? R.string.v2_roaming_is_on_prompt : R.string.v2_roaming_is_off_prompt);
                    break;
                }
            }
        }

        // These are stored even when nothing was redrawn, so later binds compare against the
        // newest values.
        this.state = state;
        this.topOn = topOn;
        this.bottomOn = bottomOn;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inactiveColor = TimelineResources.getInstance(getContext()).getColor(CompressionState.INACTIVE);
        stamp = (TextView) findViewById(R.id.v2_timeline_item_state_change_stamp);
        segment = (TimelineSegment) findViewById(R.id.v2_timeline_item_segment);
        layout = findViewById(R.id.v2_timeline_item_state_change_layout);
        icon = (ImageView) findViewById(R.id.v2_timeline_item_state_change_icon);
        title = (TextView) findViewById(R.id.v2_timeline_item_state_change_title);
        prompt = (TextView) findViewById(R.id.v2_timeline_item_state_change_prompt);
    }
}
