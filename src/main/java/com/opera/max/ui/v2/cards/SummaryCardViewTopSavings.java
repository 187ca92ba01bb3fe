/*
 * Summary page that names one app in a prompt built from a string template, with the app's icon
 * drawn inline. bindData detaches the sample list from the controller's watcher, sorts it with
 * UsageComparator and takes the first sample whose uid is not special. If there is no such sample,
 * or its percent is a single item, it shows a low-savings prompt instead. In the template, %1$s
 * becomes the styled byte amount and percent, and %2$s becomes two no-break spaces plus the app
 * label. The prompt is rebuilt only when the percent, uid or current package name changes.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.ByteFormatter;
import com.opera.max.util.DisplayMode;
import com.opera.max.util.StringUtils;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.AppEntry;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.TrafficSample;

import java.util.Collections;
import java.util.List;

public class SummaryCardViewTopSavings extends LinearLayout implements SummaryCardView {

    private static final UsageComparator savingsComparator = new UsageComparator();

    private View layout;
    private View emptyLayout;
    private View lowSavingsView;
    private TextView promptView;

    private Rect iconBounds;
    private Drawable defaultIcon;
    private PackageManager packageManager;
    private String promptTemplate;

    /**
     * Cache keys for the last prompt built; a change in any one of them triggers a rebuild.
     */
    private int lastSavingsPercent = -1;
    private int lastAppUid = -3;
    private String lastPackageName;

    /**
     * Icon drawn in the prompt. It starts as the default icon and is reloaded only when the uid
     * changes.
     */
    private Drawable appIcon;

    public SummaryCardViewTopSavings(Context context) {
        super(context);
    }

    public SummaryCardViewTopSavings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryCardViewTopSavings(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void bindData(SummaryCardController controller) {
        // detach() hands over the list, which Collections.sort below reorders in place. Without a
        // watcher or with no samples, the page shows the empty layout.
        List<TrafficSample> usageList = controller.watcher != null
                ? controller.watcher.detach()
                : null;
        if (usageList != null && !usageList.isEmpty()) {
            emptyLayout.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);

            Collections.sort(usageList, savingsComparator);

            TrafficSample topSavingsUsage = null;
            // Special uids are skipped; if every sample has one, topSavingsUsage stays null and
            // the low-savings prompt shows.
            for (TrafficSample usage : usageList) {
                if (!ApplicationManager.isSpecialUid(usage.getUid())) {
                    topSavingsUsage = usage;
                    break;
                }
            }

            if (topSavingsUsage == null || SummaryCard.isSingleItem(topSavingsUsage.getPercent())) {
                promptView.setVisibility(View.GONE);
                lowSavingsView.setVisibility(View.VISIBLE);
            } else {
                lowSavingsView.setVisibility(View.GONE);
                promptView.setVisibility(View.VISIBLE);

                int percent = topSavingsUsage.getPercent();
                boolean percentChanged = lastSavingsPercent != percent;

                boolean uidChanged = lastAppUid != topSavingsUsage.getUid();

                // The current package name is part of the cache key, so the prompt is rebuilt when
                // it changes even if the percent and uid stay the same.
                String currPackageName = ApplicationManager.getInstance(getContext()).getCurrentPackageName();
                boolean packageChanged = !StringUtils.areEqual(lastPackageName, currPackageName);

                if (percentChanged || uidChanged || packageChanged) {
                    lastSavingsPercent = percent;
                    lastAppUid = topSavingsUsage.getUid();
                    lastPackageName = currPackageName;

                    // build the prompt string
                    SpannableStringBuilder ssb = new SpannableStringBuilder(promptTemplate);

                    // insert the savings string
                    String savingsPatternTag = "%1$s";
                    // Index into the template; it is still valid in ssb because nothing has been
                    // replaced yet.
                    int savingsPatternIndex = promptTemplate.indexOf(savingsPatternTag);

                    assert (savingsPatternIndex >= 0);
                    if (savingsPatternIndex >= 0) {
                        SpannableStringBuilder savingsStringSpans = new SpannableStringBuilder();
                        // getExcessSent supplies the byte amount shown, and the same value is
                        // passed as both arguments of formatBytes.
                        long usedBytes = topSavingsUsage.getExcessSent();
                        String savingsString = ByteFormatter.formatBytes(usedBytes, usedBytes);
                        CharSequence styledString = ByteFormatter.styleUnits(savingsString);
                        // styleUnits may return null, and then the plain formatted string is used.
                        if (styledString != null) {
                            savingsStringSpans.append(styledString);
                        } else {
                            savingsStringSpans.append(savingsString);
                        }
                        percent = topSavingsUsage.getPercent();
                        savingsStringSpans.append(" (").append(String.valueOf(percent)).append("%)");

                        // The tag is replaced by text such as an amount followed by " (45%)". Then
                        // the whole inserted run, amount and percent together, gets the savings
                        // text appearance.
                        ssb.replace(savingsPatternIndex,
                                savingsPatternIndex + savingsPatternTag.length(),
                                savingsStringSpans);
                        ssb.setSpan(new TextAppearanceSpan(getContext(),
                                R.style.v2_text_appearance_card_summary_top_savings_savings),
                                savingsPatternIndex,
                                savingsPatternIndex + savingsStringSpans.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // insert the app name string
                    String appPatternTag = "%2$s";
                    // Searched in ssb rather than in the template, because the first replacement
                    // changed the length of the text before this tag.
                    int appPatternIndex = ssb.toString().indexOf(appPatternTag);

                    assert (appPatternIndex >= 0);
                    if (appPatternIndex >= 0) {
                        // lastAppUid is never special here, because of the selection above. If
                        // getApp returns null, the name falls back to getSpecialUidName.
                        AppEntry app = ApplicationManager.isSpecialUid(lastAppUid)
                                ? null
                                : ApplicationManager.getInstance(getContext()).getApp(lastAppUid);
                        // Two no-break spaces lead the name. The ImageSpan below covers the first
                        // one, so the icon sits before the label with a gap that does not break
                        // the line.
                        String appNameString = new StringBuilder("\u00a0\u00a0")
                                .append(app == null
                                        ? ApplicationManager.getSpecialUidName(lastAppUid)
                                        : app.getLabel())
                                .toString();

                        ssb.replace(appPatternIndex,
                                appPatternIndex + appPatternTag.length(),
                                appNameString);
                        ssb.setSpan(new TextAppearanceSpan(getContext(),
                                R.style.v2_text_appearance_card_summary_top_savings_app_name),
                                appPatternIndex,
                                appPatternIndex + appNameString.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // The icon is looked up only when the uid changed, and otherwise the
                        // previous one is reused. Apps with children, or a failed package lookup,
                        // get the default icon.
                        if (uidChanged) {
                            appIcon = null;

                            if (app != null && !app.hasChildren()) {
                                try {
                                    appIcon = packageManager.getApplicationIcon(app.getPackageName());
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (appIcon != null) {
                                // ImageSpan draws the drawable at its bounds, so a loaded icon is
                                // sized to the same box as the default one.
                                appIcon.setBounds(iconBounds);
                            } else {
                                appIcon = defaultIcon;
                            }
                        }
                        // Covers one character, the first no-break space before the app name.
                        ssb.setSpan(new ImageSpan(appIcon, ImageSpan.ALIGN_BOTTOM), appPatternIndex,
                                appPatternIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    promptView.setText(ssb, TextView.BufferType.SPANNABLE);
                }
            }
        } else {
            // An empty or missing list hides the prompt area; the cache keys are kept.
            layout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public DisplayMode getSavingsDiplayFormat() {
        return DisplayMode.PERCENTS;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        layout = findViewById(R.id.v2_summary_view_top_savings_layout);
        emptyLayout = findViewById(R.id.v2_summary_view_top_savings_empty_layout);

        promptView = (TextView) findViewById(R.id.v2_summary_view_top_savings_prompt);
        lowSavingsView = findViewById(R.id.v2_summary_view_top_savings_low_savings_prompt);

        // The template is expected to contain %1$s and %2$s; if one of them is missing, bindData
        // skips that part of the prompt.
        promptTemplate = getResources().getString(R.string.v2_summary_view_top_savings_prompt);
        int iconSize = getResources().getDimensionPixelSize(
                R.dimen.v2_size_summary_view_top_savings_app_icon);
        iconBounds = new Rect(0, 0, iconSize, iconSize);
        // The default icon is sized once here and reused whenever an app icon cannot be loaded.
        defaultIcon = AppIconCache.loadDefaultIcon(getContext());
        defaultIcon.setBounds(iconBounds);
        appIcon = defaultIcon;

        packageManager = getContext().getPackageManager();
    }
}
