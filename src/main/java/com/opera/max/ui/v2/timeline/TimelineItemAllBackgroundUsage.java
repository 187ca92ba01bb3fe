/*
 * A row view that shows a period's total background data, the amount or percentage saved, and the
 * app count. update fills a string resource by replacing the literal %1$s, %2$s and %3$s markers
 * with styled text, and sets the text only when its characters differ from the last ones set.
 * onFinishInflate must run first to bind the text and padding views.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.ByteFormatter;
import com.opera.max.util.DisplayMode;
import com.opera.max.util.StringUtils;
import com.opera.max.web.TrafficCounter;

public class TimelineItemAllBackgroundUsage extends LinearLayout {
    /**
     * Plain text of the last line set, compared in update to skip setText when nothing visible
     * changed.
     */
    private String lastText;
    private TextView line1View;
    private View extraPaddingView;

    public TimelineItemAllBackgroundUsage(
            Context context) {
        super(context);
    }

    public TimelineItemAllBackgroundUsage(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemAllBackgroundUsage(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces only the first occurrence and leaves the builder unchanged if the marker is absent.
     * The inserted CharSequence keeps its spans.
     */
    private static SpannableStringBuilder replacePlaceholder(SpannableStringBuilder ssb, String placeholder, CharSequence cs) {
        int index = ssb.toString().indexOf(placeholder);
        if (index >= 0) {
            ssb.replace(index, index + placeholder.length(), cs);
        }
        return ssb;
    }

    /**
     * Removes the last space and shrinks the last word. Example: "12.5 MB" has its last space at 4
     * and becomes "12.5MB", with the whole text in the given style and "MB" (4 to 6) at 0.7 size.
     * Text with no space is returned unstyled.
     */
    private static CharSequence applyLastWordStyle(Context context, String s, int style) {
        CharSequence chars = s;
        int lastSpace = s.lastIndexOf(' ');
        if (lastSpace != -1) {
            SpannableStringBuilder builder = new SpannableStringBuilder(s);
            builder.delete(lastSpace, lastSpace + 1);
            builder.setSpan(new TextAppearanceSpan(context, style), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(0.7f), lastSpace, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            chars = builder;
        }

        return chars;
    }

    /**
     * appData is used only for its size, which drives the app-count plural, and showSection only
     * decides the extra padding.
     */
    public final void update(final DisplayMode mode, final boolean todayFormat,
            final TrafficCounter totalCounter,
            final TrafficCounter offSavingsCounter, final long periodSavings, final SparseArray appData, final TimelineItem showSection) {
        long totalCount = totalCounter.getReceivedWithOverhead();
        String totalString = ByteFormatter.formatBytes(totalCount, totalCount);
        CharSequence totalText = applyLastWordStyle(getContext(), totalString, R.style.v2_text_appearance_allbackground_data_usage);
        long offSavings;
        CharSequence offText = null;
        switch (mode) {
            case BYTES:
                // With no total traffic, the saving is forced to 0, so the "no savings" string is
                // used whatever periodSavings holds.
                if (ByteFormatter.getTotal(totalCounter) == 0) {
                    offSavings = 0;
                } else {
                    offSavings = offSavingsCounter.getExcessSent() + periodSavings;
                }

                if (offSavings != 0) {
                    String offString = ByteFormatter.formatBytes(offSavings, offSavings);
                    offText = applyLastWordStyle(getContext(), offString, R.style.v2_text_appearance_allbackground_data_savings);
                }
                break;
            default:
                // Any mode other than BYTES is treated as percent. Example: 15 becomes "15 %",
                // shown as "15%" with a smaller "%"; 0 leaves offText null.
                assert mode == DisplayMode.PERCENTS;
                int offPercents = offSavingsCounter.getPercent();
                if (offPercents != 0) {
                    offText = applyLastWordStyle(getContext(), offPercents + " %", R.style.v2_text_appearance_allbackground_data_savings);
                }
                break;
        }

        // Chooses one of four strings: savings or no savings, crossed with today or another day.
        // The no-savings strings get no %2$s replacement.
        CharSequence line1Text = offText == null ?
                getResources().getText(todayFormat ? R.string.v2_timeline_allbackground_data_no_savings_today : R.string.v2_timeline_allbackground_data_no_savings_this_day) :
                getResources().getText(todayFormat ? R.string.v2_timeline_allbackground_data_today : R.string.v2_timeline_allbackground_data_this_day);

        SpannableStringBuilder line1SSB = new SpannableStringBuilder(line1Text);
        replacePlaceholder(line1SSB, "%1$s", totalText);

        if (offText != null) {
            replacePlaceholder(line1SSB, "%2$s", offText);
        }

        // Example: three entries in appData pick the plural form for 3 and insert it at %3$s.
        replacePlaceholder(line1SSB, "%3$s", getResources().getQuantityString(R.plurals.v2_timeline_allbackground_data_apps, appData.size(), appData.size()));

        // Only characters are compared, so a change limited to spans would not reapply the text.
        String newText = line1SSB.toString();
        if (!StringUtils.areEqual(lastText, newText)) {
            line1View.setText(line1SSB, TextView.BufferType.SPANNABLE);
            lastText = newText;
        }

        // Extra padding shows only when a section item is given and it is an app installation.
        extraPaddingView.setVisibility(showSection != null && showSection.isAppInstallation() ? VISIBLE : GONE);
    }

    /**
     * Binds the views that update writes to; update before inflation finishes would find them
     * null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        line1View = (TextView) findViewById(R.id.v2_timeline_item_all_background_data_line1);
        extraPaddingView = findViewById(R.id.v2_timeline_item_all_background_data_extra_padding);
    }
}
