/*
 * Summary page that shows bytes used and bytes saved as formatted text. bindData reads the
 * controller's traffic summary and shows the empty layout when no bytes were counted. Otherwise it
 * shows the used amount and, if anything was saved, the saved amount with its image; if not, it
 * shows the low-savings image and layout. The last formatted strings are cached, so each text view
 * is rewritten only when its text changes. Its display mode is bytes, while the time and
 * top-savings pages report percents.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.ByteFormatter;
import com.opera.max.util.DisplayMode;
import com.opera.max.util.StringUtils;
import com.opera.max.web.TrafficCounter;

public class SummaryCardViewUsage extends LinearLayout implements SummaryCardView {

    private View layout;
    private View emptyLayout;
    private View savingsImageLayout;
    private View savingsLayout;
    private View lowSavingsImage;
    private View lowSavingsLayout;
    private TextView usedSizeText;
    private TextView savedSizeText;

    private String lastUsedText;
    private String lastSavedText;

    public SummaryCardViewUsage(Context context) {
        super(context);
    }

    public SummaryCardViewUsage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryCardViewUsage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void bindData(SummaryCardController controller) {
        TrafficCounter summary = controller.getSummary();

        // A null summary gives zero bytes and so the empty layout.
        long usedBytes = summary != null ? summary.getReceivedWithOverhead() : 0;
        long savedBytes = summary != null ? ByteFormatter.getSavedBytes(summary) : 0;
        long totalBytes = usedBytes + savedBytes;

        if (totalBytes > 0) {
            emptyLayout.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);

            // usedBytes is passed as both arguments here; the saved amount below also passes
            // usedBytes as its second argument.
            String usedText = ByteFormatter.formatBytes(usedBytes, usedBytes);
            if (!StringUtils.areEqual(lastUsedText, usedText)) {
                lastUsedText = usedText;

                // styleUnits may return null, and then the plain string is shown without spans.
                CharSequence styledText = ByteFormatter.styleUnits(usedText);
                if (styledText != null) {
                    usedSizeText.setText(styledText, TextView.BufferType.SPANNABLE);
                } else {
                    usedSizeText.setText(usedText);
                }
            }

            // Exactly zero saved bytes switches to the low-savings image and layout. lastSavedText
            // is kept meanwhile, so when savings come back the text is rewritten only if it
            // differs.
            if (savedBytes > 0) {
                lowSavingsImage.setVisibility(View.GONE);
                lowSavingsLayout.setVisibility(View.GONE);
                savingsImageLayout.setVisibility(View.VISIBLE);
                savingsLayout.setVisibility(View.VISIBLE);

                String savedText = ByteFormatter.formatBytes(savedBytes, usedBytes);
                if (!StringUtils.areEqual(lastSavedText, savedText)) {
                    lastSavedText = savedText;

                    CharSequence styledText = ByteFormatter.styleUnits(savedText);
                    if (styledText != null) {
                        savedSizeText.setText(styledText, TextView.BufferType.SPANNABLE);
                    } else {
                        savedSizeText.setText(savedText);
                    }
                }

            } else {
                savingsImageLayout.setVisibility(View.GONE);
                savingsLayout.setVisibility(View.GONE);
                lowSavingsImage.setVisibility(View.VISIBLE);
                lowSavingsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // No bytes counted hides the data layout; the cached strings stay as they are.
            layout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public DisplayMode getSavingsDiplayFormat() {
        return DisplayMode.BYTES;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        layout = findViewById(R.id.v2_summary_view_usage_layout);
        emptyLayout = findViewById(R.id.v2_summary_view_usage_empty_layout);
        savingsImageLayout = findViewById(R.id.v2_summary_view_usage_savings_image);
        savingsLayout = findViewById(R.id.v2_summary_view_usage_savings_layout);
        lowSavingsImage = findViewById(R.id.v2_summary_view_usage_savings_low_image);
        lowSavingsLayout = findViewById(R.id.v2_summary_view_usage_savings_low);
        usedSizeText = (TextView) findViewById(R.id.v2_summary_view_usage_size_used);
        savedSizeText = (TextView) findViewById(R.id.v2_summary_view_usage_size_saved);
    }
}
