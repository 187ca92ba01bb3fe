/*
 * Renders one app's usage period as a timeline row: a segment graphic with time stamps, a
 * duration, the app's name and icon, a four-strip usage chart, and usage and savings texts. The
 * constructors load labels, colors and the shared TimelineResources, and onFinishInflate finds the
 * child views and sets up the chart. Both must have run before bind, which reads them all. bind
 * picks the segment shape from the item's type and its two neighbours, and the shape then decides
 * which stamps are shown. The usageText and savingsText fields persist across binds, so a recycled
 * row skips rebuilding spans when the text is the same.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.NoSavingsInfoHelper;
import com.opera.max.ui.v2.StripChart;
import com.opera.max.util.ByteFormatter;
import com.opera.max.util.DisplayMode;
import com.opera.max.util.DurationFormatter;
import com.opera.max.util.StringUtils;
import com.opera.max.web.AppEntry;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.TrafficCounter;

public class TimelineItemApp extends LinearLayout {
    private TextView topStampText;
    private TextView centerStampText;
    private TextView bottomStampText;
    private TextView durationView;
    private TimelineSegment segment;
    private ImageView iconView;
    private ProgressBar pendingProgress;
    private TextView nameView;
    private StripChart stripChart;
    private TextView usageView;
    private TextView savingsView;
    private View noSavingsIcon;
    private View savingsPendingLabel;
    private TimelineResources formatter;
    private String othersLabel;
    private String backgroundLabel;
    /**
     * Last usage string applied to usageView; it is null until the first bind, so the first
     * comparison always fails and the text gets set.
     */
    private String usageText;

    /**
     * Last savings string applied to savingsView; it is left untouched while the savings are
     * pending, so pending rows keep the old cache.
     */
    private String savingsText;

    /**
     * Pixel size handed to ByteFormatter.formatWithSuffix for the unit suffix of the usage and
     * savings texts.
     */
    private int bytesSuffixSize;
    private int greyColor;
    private int blueColor;

    public TimelineItemApp(Context context) {
        super(context);
        initResources(context);
    }

    public TimelineItemApp(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    public TimelineItemApp(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources(context);
    }

    /**
     * Called from every constructor, so the labels, colors and formatter exist whether the view is
     * built in code or inflated.
     */
    private void initResources(Context context) {
        Resources res = context.getResources();
        othersLabel = res.getString(R.string.v2_timeline_others);
        backgroundLabel = res.getString(R.string.v2_timeline_background_data);
        greyColor = res.getColor(R.color.v2_grey);
        blueColor = res.getColor(R.color.v2_blue);
        bytesSuffixSize = res.getDimensionPixelSize(R.dimen.v2_size_timeline_item_app_bytes_suffix);
        formatter = TimelineResources.getInstance(context);
    }

    /**
     * Spans of a day or more show a short date (abbreviated month, no year); shorter spans show
     * LocaleUtils' time stamp span. The current text is compared first so that an unchanged stamp
     * is not set again.
     */
    private void setDateText(TextView textView, long timestamp, long displayDuration) {
        if (isOverOneDay(displayDuration)) {
            String dateText = DateUtils.formatDateTime(getContext(), timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR);
            if (!StringUtils.areEqual(dateText, textView.getText().toString())) {
                textView.setText(dateText);
            }
        } else {
            SpannableString s = LocaleUtils.formatTimeStamp(getContext(), timestamp);
            if (!StringUtils.areEqual(s.toString(), textView.getText().toString())) {
                textView.setText(s, TextView.BufferType.SPANNABLE);
            }
        }
    }

    /**
     * Inclusive bound: a span of exactly 24 hours counts as over one day.
     */
    private static boolean isOverOneDay(long duration) {
        return duration >= DateUtils.DAY_IN_MILLIS;
    }

    /**
     * A standalone item that is short or spans a day or more is drawn as background only. Its
     * segment is a centered dot, and getStateColor gives it the INACTIVE color.
     */
    private static boolean isBackgroundOnly(TimelineItem item) {
        return item.isAppStandalone() && (item.isShort() || isOverOneDay(item.getDuration()));
    }

    /**
     * Returns 0 for a null neighbour, which is what the segment factories receive as a connector
     * color at the start or end of a day.
     */
    private int getStateColor(TimelineItem item) {
        int color = 0;
        if (item != null) {
            CompressionState state = isBackgroundOnly(item) ? CompressionState.INACTIVE : item.getStatus();
            color = formatter.getColor(state);
        }
        return color;
    }

    private void setDuration(long duration) {
        // The value is in minutes, because bind passes TimelineResources.spanInMinutes.
        final String durationText = DurationFormatter.format(getContext(), duration, true);
        if (!StringUtils.areEqual(durationText, durationView.getText().toString())) {
            durationView.setText(durationText);
        }
    }

    private void setIcon(Drawable icon) {
        // Reference comparison: the same cached drawable instance is not set twice.
        if (iconView.getDrawable() != icon) {
            iconView.setImageDrawable(icon);
        }
    }

    private void setName(String appName) {
        nameView.setText(appName);
    }

    /**
     * lastItem and nextItem are the neighbours within the same day, and each is null at that day's
     * edge. For example, a stacked item whose previous item is stacked and whose next item is
     * ordinary app usage gets a solid line and no stamps.
     */
    public final void bind(DisplayMode displayMode, AppTimelineItem appItem, long currentTime, TimelineItem lastItem, TimelineItem nextItem, AppIconCache iconCache) {
        final boolean isFirstWithinDay = lastItem == null;
        final boolean isLastWithinDay = nextItem == null;

        TimelineSegment2 props;
        switch (appItem.getType()) {
        case APP_STACKED:
            // In a run of stacked items, the first gets a top dot colored by the previous item's
            // state, and the last before a break (day end, gap, event or a short standalone) gets
            // a bottom dot. Items in between are plain solid lines.
            if (isFirstWithinDay || !lastItem.isAppStacked()) {
                props = TimelineSegment2.dotTop(getContext(), appItem.getStatus(), getStateColor(lastItem));
            } else if (isLastWithinDay || nextItem.isGap() || nextItem.isStateChange() || nextItem.isAppInstallation() || nextItem.isWifiUsagePeriod() || nextItem.isSavingsMilestone() || nextItem.isSavingsStateChange() || nextItem.isTopState() || nextItem.isShortStandalone() || nextItem.isAvgSavings()) {
                props = TimelineSegment2.dotBottom(getContext(), appItem.getStatus(), getStateColor(nextItem));
            } else {
                props = TimelineSegment2.line(LineStyle.SOLID, formatter.getColor(appItem.getStatus()));
            }
            break;
        default:
            assert(appItem.isAppStandalone());
            if (isBackgroundOnly(appItem)) {
                // Both connectors are INACTIVE, except that each becomes 0 at its day edge.
                props = TimelineSegment2.dotCenter(getContext(), appItem.getStatus(), isFirstWithinDay ? 0 : formatter.getColor(CompressionState.INACTIVE), isLastWithinDay ? 0 : formatter.getColor(CompressionState.INACTIVE));
            } else if (isLastWithinDay || !nextItem.isAppUsage() || isBackgroundOnly(nextItem)) {
                props = TimelineSegment2.dotsTopBottom(getContext(), appItem.getStatus(), getStateColor(lastItem), getStateColor(nextItem));
            } else {
                props = TimelineSegment2.dotTop(getContext(), appItem.getStatus(), getStateColor(lastItem));
            }
            break;
        }
        segment.setProps(props);

        final SegmentType2 segmentType = props.getType();

        // The padded bounds drive the stamps and the date-or-time choice, while the duration text
        // below uses the real start and end.
        final long timespanStart = appItem.getPaddedStart();
        final long timespanEnd = appItem.getPaddedEnd();
        final long timestampDuration = timespanEnd - timespanStart;

        // The top stamp always shows the end and the bottom stamp the start. DOT_CENTER collapses
        // the other two stamps with GONE, while the other shapes keep their space with INVISIBLE.
        switch (segmentType) {
        case LINE:
            topStampText.setVisibility(View.INVISIBLE);
            centerStampText.setVisibility(View.INVISIBLE);
            bottomStampText.setVisibility(View.INVISIBLE);
            break;
        case DOT_TOP:
            topStampText.setVisibility(View.VISIBLE);
            centerStampText.setVisibility(View.INVISIBLE);
            bottomStampText.setVisibility(View.INVISIBLE);
            setDateText(topStampText, timespanEnd, timestampDuration);
            break;
        case DOT_BOTTOM:
            topStampText.setVisibility(View.INVISIBLE);
            centerStampText.setVisibility(View.INVISIBLE);
            bottomStampText.setVisibility(View.VISIBLE);
            setDateText(bottomStampText, timespanStart, timestampDuration);
            break;
        case DOT_CENTER:
            topStampText.setVisibility(View.GONE);
            centerStampText.setVisibility(View.VISIBLE);
            bottomStampText.setVisibility(View.GONE);
            // Midpoint of the padded span: for a padded 10:00 to 10:30, the stamp shows 10:15.
            setDateText(centerStampText, (timespanEnd + timespanStart) / 2, timestampDuration);
            break;
        default:
            assert(segmentType == SegmentType2.DOTS_TOP_BOTTOM);
            topStampText.setVisibility(View.VISIBLE);
            centerStampText.setVisibility(View.INVISIBLE);
            bottomStampText.setVisibility(View.VISIBLE);
            setDateText(topStampText, timespanEnd, timestampDuration);
            setDateText(bottomStampText, timespanStart, timestampDuration);
            break;
        }

        // Duration
        if (PlaceholderSegment.isPlaceholder(appItem.getPosition())) {
            durationView.setVisibility(View.GONE);
        } else if (isOverOneDay(appItem.getDuration())) {
            durationView.setVisibility(View.GONE);
        } else {
            durationView.setVisibility(View.VISIBLE);
            long durationRealMinutes = TimelineResources.spanInMinutes(appItem.getStart(), appItem.getEnd());
            setDuration(durationRealMinutes);
        }

        // App icon and name
        final int uid = appItem.getPosition();

        // Special uids skip the lookup. A null entry, whether from a special uid or an unknown
        // app, gets the background label for a placeholder uid, the others label for anything
        // else, and the default icon.
        AppEntry ae = ApplicationManager.isSpecialUid(uid) ? null : ApplicationManager.getInstance(getContext()).getApp(uid);

        if (ae == null) {
            setName(PlaceholderSegment.isPlaceholder(uid) ? backgroundLabel : othersLabel);
            setIcon(iconCache.getDefaultIcon());
        } else {
            setName(ae.getLabel());
            setIcon(iconCache.getIcon(uid));
        }

        // Usage strips
        TrafficCounter trafficCounter = appItem.getSettings();

        appItem.isCompressed();
        final boolean shared = appItem.isShared();
        final boolean changed = appItem.isChanged();

        // Unshared data
        stripChart.setStripValue(0, shared ? 0 : trafficCounter.getReceivedWithOverhead());

        // Shared data
        stripChart.setStripValue(1, shared ? trafficCounter.getReceivedWithOverhead() : 0);

        // Excess sent
        stripChart.setStripValue(2, trafficCounter.getExcessSent());

        // Padding
        stripChart.setStripValue(3, currentTime - trafficCounter.total());

        // Usage text
        int textColor = shared ? blueColor : greyColor;
        // Shared usage is blue and unshared grey, matching strips 1 and 0.
        if (usageView.getCurrentTextColor() != textColor) {
            usageView.setTextColor(textColor);
        }

        // Falls back to plain text when formatWithSuffix returns null, and the span is rebuilt
        // only when the string changes.
        String usageStr = TimelineResources.formatStart(trafficCounter, currentTime);
        if (!StringUtils.areEqual(usageText, usageStr)) {
            CharSequence usageSpan = ByteFormatter.formatWithSuffix(true, usageStr, bytesSuffixSize);
            if (usageSpan != null) {
                usageView.setText(usageSpan, TextView.BufferType.SPANNABLE);
            } else {
                usageView.setText(usageStr);
            }
            usageText = usageStr;
        }

        String savingsStr = null;
        // In BYTES mode, savings text appears only when getSavedBytes is positive. In PERCENTS
        // mode, a percent of 37 gives "37%", and 0 or less gives null.
        switch (displayMode) {
        case BYTES:
            long saved = ByteFormatter.getSavedBytes(trafficCounter);
            savingsStr = saved > 0 ? TimelineResources.formatEnd(trafficCounter, currentTime) : null;
            break;
        default:
            assert(displayMode == DisplayMode.PERCENTS);
            int percent = trafficCounter.getPercent();
            savingsStr = percent > 0 ? (String.valueOf(percent) + "%") : null;
            break;
        }

        // With no savings text, strip 2 is zeroed, overriding the excess-sent value set above.
        if (savingsStr == null) {
            stripChart.setStripValue(2, 0);
        }

        // Savings text
        if (changed) {
            savingsView.setVisibility(GONE);
            noSavingsIcon.setVisibility(GONE);
            savingsPendingLabel.setVisibility(VISIBLE);
            pendingProgress.setVisibility(VISIBLE);
        } else {
            pendingProgress.setVisibility(GONE);
            savingsPendingLabel.setVisibility(GONE);
            if (savingsStr == null) {
                savingsView.setVisibility(GONE);
                noSavingsIcon.setVisibility(VISIBLE);
            } else {
                noSavingsIcon.setVisibility(GONE);
                savingsView.setVisibility(VISIBLE);
                if (!StringUtils.areEqual(savingsText, savingsStr)) {
                    // The suffix span is built only in BYTES mode; in PERCENTS mode
                    // formatWithSuffix receives false.
                    CharSequence savingsSpan = ByteFormatter.formatWithSuffix(displayMode.isBytes(), savingsStr, bytesSuffixSize);
                    if (savingsSpan != null) {
                        savingsView.setText(savingsSpan, TextView.BufferType.SPANNABLE);
                    } else {
                        savingsView.setText(savingsStr);
                    }
                    savingsText = savingsStr;
                }
            }
        }

    }

    /**
     * The child ids are shared with other timeline rows (the segment id, for one), so the layout
     * must supply all of them, or the casts and later calls fail.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        topStampText = (TextView)findViewById(R.id.v2_timeline_item_stamp_time_top);
        centerStampText = (TextView)findViewById(R.id.v2_timeline_item_stamp_time_center);
        bottomStampText = (TextView)findViewById(R.id.v2_timeline_item_stamp_time_bottom);
        durationView = (TextView)findViewById(R.id.v2_timeline_item_app_duration);
        segment = (TimelineSegment)findViewById(R.id.v2_timeline_item_segment);

        iconView = (ImageView)findViewById(R.id.v2_timeline_item_app_icon);
        nameView = (TextView)findViewById(R.id.v2_timeline_item_app_name);
        stripChart = (StripChart)findViewById(R.id.v2_timeline_item_app_strips);
        usageView = (TextView)findViewById(R.id.v2_timeline_item_app_usage);
        savingsView = (TextView)findViewById(R.id.v2_timeline_item_app_savings);
        noSavingsIcon = findViewById(R.id.v2_timeline_item_app_no_savings_icon);
        savingsPendingLabel = findViewById(R.id.v2_timeline_item_app_savings_pending_label);
        pendingProgress = (ProgressBar)findViewById(R.id.v2_timeline_item_app_pending_progress);

        final Resources res = getResources();
        int[] strips = {
                res.getColor(R.color.v2_grey),
                res.getColor(R.color.v2_blue),
                res.getColor(R.color.v2_green),
                res.getColor(R.color.v2_timeline_item_app_strips_padding)
        };

        stripChart.setStrips(strips);
        // The gap color reuses the padding strip's color.
        stripChart.setGapColor(strips[3]);
        stripChart.setGapWidth(res.getDimensionPixelSize(R.dimen.v2_width_timeline_item_app_strips_gap));

        pendingProgress.setIndeterminateDrawable(res.getDrawable(R.drawable.v2_timeline_item_app_pending_progress));

        NoSavingsInfoHelper.attachInfoListener(noSavingsIcon);
    }
}
