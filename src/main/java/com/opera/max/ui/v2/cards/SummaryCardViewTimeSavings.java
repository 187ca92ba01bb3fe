/*
 * Summary page that shows the share of data saved as a pie chart and a percentage, plus a
 * formatted duration with smaller unit labels. bindData reads the traffic summary and the time
 * from the controller. It shows the empty layout when there is no traffic or the time is negative.
 * Otherwise it chooses among the normal, low-savings and no-savings layouts using
 * SummaryCard.isSingleItem. The last percent, time and formatted text are cached, so text views
 * are rewritten only on change. Its display mode is always percents.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.PieChart;
import com.opera.max.util.ByteFormatter;
import com.opera.max.util.DisplayMode;
import com.opera.max.util.DurationFormatter;
import com.opera.max.util.StringUtils;
import com.opera.max.web.TrafficCounter;

public class SummaryCardViewTimeSavings extends LinearLayout implements SummaryCardView {

    private View layoutView;
    private View emptyView;
    private View savingsLayout;
    private View lowSavingsLayout;
    private View noSavingsView;
    private PieChart pieChart;
    private TextView timeText;
    private TextView savingsText;

    /**
     * A time of -1 can never match, since data is only shown for times of 0 or more, so the first
     * real bind always writes the time text.
     */
    private long lastTime = -1;
    private int lastPercent = -1;
    private String lastTimeText;

    public SummaryCardViewTimeSavings(Context context) {
        super(context);
    }

    public SummaryCardViewTimeSavings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryCardViewTimeSavings(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void bindData(SummaryCardController controller) {
        TrafficCounter summary = controller.getSummary();
        long timeMillis = controller.timeMillis;

        // A null summary counts as no traffic and leads to the empty layout.
        long usedBytes = summary != null ? summary.getReceivedWithOverhead() : 0;
        long savedBytes = summary != null ? ByteFormatter.getSavedBytes(summary) : 0;
        long totalBytes = usedBytes + savedBytes;

        // Only inside this branch is summary known to be non-null, because totalBytes is 0
        // whenever it is null.
        if (totalBytes > 0 && timeMillis >= 0) {
            emptyView.setVisibility(View.GONE);
            layoutView.setVisibility(View.VISIBLE);

            int percent = summary.getPercent();
            boolean isSingleItem = SummaryCard.isSingleItem(percent);

            // Fractions of the total; for example, 300 bytes used and 100 saved give 0.75 and
            // 0.25.
            float usedValue = usedBytes / (float) totalBytes;
            float savedValue = savedBytes / (float) totalBytes;

            // Normally slice 1 holds the used share. In the single-item case that share moves to
            // slice 2, coloured light grey, and slice 1 is emptied.
            pieChart.setSliceValue(1, isSingleItem ? 0 : usedValue);
            pieChart.setSliceValue(2, isSingleItem ? usedValue : 0);
            pieChart.setSliceValue(0, savedValue);

            if (isSingleItem) {
                savingsLayout.setVisibility(View.GONE);
                if (savedBytes == 0) {
                    lowSavingsLayout.setVisibility(View.GONE);
                    noSavingsView.setVisibility(View.VISIBLE);
                } else {
                    noSavingsView.setVisibility(View.GONE);
                    lowSavingsLayout.setVisibility(View.VISIBLE);
                }
            } else {
                lowSavingsLayout.setVisibility(View.GONE);
                noSavingsView.setVisibility(View.GONE);
                savingsLayout.setVisibility(View.VISIBLE);

                // Only the normal layout shows the percentage, so lastPercent is left alone while
                // a low-savings layout is up.
                if (lastPercent != percent) {
                    lastPercent = percent;

                    savingsText.setText(String.valueOf(percent) + "%");
                }
            }

            if (lastTime != timeMillis) {
                lastTime = timeMillis;

                // The third argument is true for durations under one day (86,400,000 ms).
                String str = DurationFormatter.format(getContext(), timeMillis, timeMillis < 86400000L);
                // Different times can format to the same string, so the text is compared as well
                // as the time.
                if (!StringUtils.areEqual(lastTimeText, str)) {
                    lastTimeText = str;

                    // shrink the unit labels that follow the digits
                    final float LABEL_SIZE = 0.7F;
                    SpannableString ss = new SpannableString(str);
                    // Each run of characters between digits or '<' gets the smaller size. For a
                    // string such as "2h 15m", spans cover "h " (index 1 to 3) and "m" (index 5 to
                    // 6), and the digits stay full size.
                    int lastLabelStart = 0;
                    int j = 0;
                    int len = str.length();

                    while (j < len) {
                        char c = str.charAt(j);
                        if (Character.isDigit(c) || c == '<') {
                            if (j > lastLabelStart) {
                                RelativeSizeSpan span = new RelativeSizeSpan(LABEL_SIZE);
                                ss.setSpan(span, lastLabelStart, j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            lastLabelStart = j + 1;
                        }
                        j++;
                    }
                    // Covers a label at the end of the string, which the loop closes only when
                    // another digit follows it.
                    if (lastLabelStart < len) {
                        RelativeSizeSpan span = new RelativeSizeSpan(LABEL_SIZE);
                        ss.setSpan(span, lastLabelStart, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    timeText.setText(ss, TextView.BufferType.SPANNABLE);
                }
            }
        } else {
            layoutView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public DisplayMode getSavingsDiplayFormat() {
        return DisplayMode.PERCENTS;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        layoutView = findViewById(R.id.v2_summary_view_time_savings_layout);
        emptyView = findViewById(R.id.v2_summary_view_time_savings_empty_layout);

        savingsLayout = findViewById(R.id.v2_summary_view_time_savings_savings_layout);
        lowSavingsLayout = findViewById(R.id.v2_summary_view_time_savings_low_savings_layout);
        noSavingsView = findViewById(R.id.v2_summary_view_time_savings_no_savings);

        pieChart = (PieChart) findViewById(R.id.v2_summary_view_time_savings_pie);
        timeText = (TextView) findViewById(R.id.v2_summary_view_time_savings_time);
        savingsText = (TextView) findViewById(R.id.v2_summary_view_time_savings_savings);

        // Slice order: 0 is savings, 1 is usage, and 2 is the light grey used in the single-item
        // case.
        int[] colors = new int[3];
        colors[1] = getResources().getColor(R.color.v2_summary_view_pie_usage);
        colors[2] = getResources().getColor(R.color.v2_light_grey);
        colors[0] = getResources().getColor(R.color.v2_summary_view_pie_savings);

        pieChart.setSlices(colors, colors[2]);
    }
}
