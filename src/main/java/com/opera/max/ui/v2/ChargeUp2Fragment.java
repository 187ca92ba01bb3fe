/*
 * Runs the charge-up card: a meter and legend for the remaining charge time, a coloured button
 * whose texts follow the charge level, and a message showing the data saved so far. Views and
 * strings are fetched in onCreateView. The charge listener is registered from onCreateView until
 * onDestroyView, while the stats callback and countdown timer are active only between onResume and
 * onPause. updateTimeLeft reschedules CountdownTimer for the moment the shown value next changes.
 * ChargeUpObserver and StatsListener call back into the update methods when the charge state or
 * stats change.
 */
package com.opera.max.ui.v2;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.ByteFormatter;
import com.opera.max.util.StringUtils;
import com.opera.max.web.ChargeLevel;
import com.opera.max.web.ChargeUpManager;
import com.opera.max.web.StatsCallback;
import com.opera.max.web.WebStatsMonitor;

public class ChargeUp2Fragment extends Fragment {

    /**
     * Registered with ChargeUpManager for the lifetime of the view; it acts only while isResumed
     * is true.
     */
    private final ChargeUpObserver chargeUpListener = new ChargeUpObserver(this);
    /**
     * Added to WebStatsMonitor in onResume and removed in onPause.
     */
    private final StatsCallback statsListener = new StatsListener(this);
    /**
     * Fires updateTimeLeft after the delay computed there; it is cancelled in onPause.
     */
    private final CountdownTimer countdownTimer = new CountdownTimer(this);
    /**
     * Package-visible so ChargeUpObserver can read it; it is true between onResume and onPause.
     */
    boolean isResumed;

    private View buttonLayout;
    private TextView buttonTitle;
    private TextView buttonMessage;
    private ChargeUp2Meter meter;
    private TextView legendLine1;
    private TextView legendLine2;
    private TextView legendLine3;
    private TextView messageView;

    /**
     * These format and text strings are loaded again for each new view in onCreateView.
     */
    private String savedFormat;
    private String savedNoSavingsText;
    private String timeLeftFormat;
    private String outOfSavingsText;
    private String savingsPausedText;
    private String runningLowText;
    private String stillEnoughText;
    private String chargeUpSavingsText;
    private String touchToChargeUpText;

    /**
     * Holds the last figure or no-savings text put on messageView, so unchanged values skip
     * rebuilding the spans; it is reset in onDestroyView.
     */
    private String lastSavedText;

    /**
     * Shows the saved bytes with the figure in its own style and the unit at 70% size, or the
     * no-savings text when nothing is saved. Once the view is destroyed messageView is null, so
     * the method does nothing.
     */
    final void updateSavedText() {
        if (messageView != null) {
            String savedText = null;
            WebStatsMonitor webStatsMonitor = WebStatsMonitor.getInstance(messageView.getContext());
            long savings = ByteFormatter.getSavedBytes(webStatsMonitor.getStats());
            if (savings > 0) {
                savedText = ByteFormatter.formatBytes(savings, savings);
                // Rebuild only when the formatted figure differs from what was last shown.
                if (!StringUtils.areEqual(lastSavedText, savedText)) {
                    String formatText = String.format(savedFormat, savedText);
                    int savedTextPos = formatText.indexOf(savedText);
                    assert(savedTextPos != -1);
                    if (savedTextPos != -1) {
                        SpannableStringBuilder builder = new SpannableStringBuilder(formatText);
                        // Example: with savedText "12 MB" at savedTextPos 10, unitPos becomes 12
                        // and the space is deleted, giving "12MB". endOfSavedTextPos drops from 5
                        // to 4, the style span covers 10 to 14, and the 0.7 span covers "MB" at 12
                        // to 14.
                        int unitPos = savedText.lastIndexOf(' ');
                        int endOfSavedTextPos = savedText.length();
                        // When savedText has no space, the whole figure gets one style and no unit
                        // span is added.
                        if (unitPos != -1) {
                            unitPos += savedTextPos;
                            builder.delete(unitPos, unitPos + 1);
                            endOfSavedTextPos--;
                        }
                        builder.setSpan(
                                new TextAppearanceSpan(getActivity(), R.style.v2_text_appearance_charge_up_2_message_saved),
                                savedTextPos,
                                savedTextPos + endOfSavedTextPos,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (unitPos != -1) {
                            builder.setSpan(
                                    new RelativeSizeSpan(0.7f),
                                    unitPos,
                                    savedTextPos + endOfSavedTextPos,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        messageView.setText(builder, TextView.BufferType.SPANNABLE);
                    }
                    lastSavedText = savedText;
                }
            } else if (!StringUtils.areEqual(lastSavedText, savedNoSavingsText)) {
                messageView.setText(savedNoSavingsText);
                lastSavedText = savedNoSavingsText;
            }
        }
    }

    /**
     * Null or empty text sets the view to GONE, so it takes no space. Spanned text uses the
     * SPANNABLE buffer type to keep its spans.
     */
    private static void setTextOrHide(TextView view, CharSequence text) {
        if (text == null || text.length() == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            if (text instanceof Spanned) {
                view.setText(text, TextView.BufferType.SPANNABLE);
            } else {
                view.setText(text);
            }
        }
    }

    /**
     * The legend has up to three lines, and passing null for a line hides it.
     */
    private void setLegendLines(CharSequence line1, CharSequence line2, CharSequence line3) {
        setTextOrHide(legendLine1, line1);
        setTextOrHide(legendLine2, line2);
        setTextOrHide(legendLine3, line3);
    }

    /**
     * Maps the charge level of the remaining time to the card's colour and texts: green for high
     * and medium, orange for low, red for out of charge. A level not listed leaves the card as it
     * was.
     */
    final void updateCardState() {
        // Uses peekInstance; onCreateView has already obtained the manager through getInstance
        // before any caller of this method runs.
        ChargeUpManager chargeUpManager = ChargeUpManager.peekInstance();
        long autoChargeTime = chargeUpManager.getRemainingTime();
        switch (ChargeLevel.levelFromMillis(autoChargeTime)) {
            case HIGH:
            case MEDIUM:
                buttonLayout.setBackgroundResource(R.drawable.v2_card_green);
                buttonTitle.setText(chargeUpSavingsText);
                buttonMessage.setText(stillEnoughText);
                break;
            case LOW:
                buttonLayout.setBackgroundResource(R.drawable.v2_card_orange);
                buttonTitle.setText(touchToChargeUpText);
                buttonMessage.setText(runningLowText);
                break;
            case OUT_OF_CHARGE:
                buttonLayout.setBackgroundResource(R.drawable.v2_card_red);
                buttonTitle.setText(touchToChargeUpText);
                buttonMessage.setText(savingsPausedText);
                break;
        }
    }

    /**
     * Shows the remaining time rounded up in the largest unit that fits (weeks, days, hours or
     * minutes). It then splits that text into legend lines, sets the meter fill and schedules the
     * next refresh. Nothing happens unless the fragment is resumed, its view exists and it is
     * attached to an activity.
     */
    final void updateTimeLeft() {
        assert(isResumed && legendLine1 != null && getActivity() != null);
        if (isResumed && legendLine1 != null && getActivity() != null) {
            ChargeUpManager chargeUpManager = ChargeUpManager.getInstance(getActivity());
            long autoChargeTime = chargeUpManager.getRemainingTime();
            // Remaining time is rounded up to whole weeks, days, hours or minutes;
            // delayMillis is the time until the shown value next changes.
            long delayMillis = 0;
            long timeLeftMillis = 0;
            int timeLeftValue = 0;
            String timeLeftUnits = null;
            // Example: 10 days left is 1 whole week plus 3 days, so it shows 2 weeks, fills for 2
            // weeks, and refreshes in 3 days, when the value drops to 1 week.
            if (autoChargeTime >= 604800000L) {
                timeLeftValue = (int)(autoChargeTime / 604800000L);
                delayMillis = autoChargeTime % 604800000L;
                if (delayMillis == 0) {
                    // An exact multiple keeps its value. At exactly 2 weeks the next change comes
                    // a full week later, but at exactly 1 week it comes one day later, when the
                    // display switches to 6 days.
                    delayMillis = timeLeftValue > 1 ? 604800000L : 86400000L;
                } else {
                    timeLeftValue += 1;
                }
                timeLeftUnits = getActivity().getResources().getQuantityString(
                        R.plurals.v2_plurals_weeks, timeLeftValue, timeLeftValue);
                timeLeftMillis = timeLeftValue * 604800000L;
            } else if (autoChargeTime >= 86400000L) {
                timeLeftValue = (int)(autoChargeTime / 86400000L);
                delayMillis = autoChargeTime % 86400000L;
                if (delayMillis == 0) {
                    delayMillis = timeLeftValue > 1 ? 86400000L : 3600000L;
                } else {
                    timeLeftValue += 1;
                }
                timeLeftUnits = getActivity().getResources().getQuantityString(
                        R.plurals.v2_plurals_days, timeLeftValue, timeLeftValue);
                timeLeftMillis = timeLeftValue * 86400000L;
            } else if (autoChargeTime >= 3600000L) {
                timeLeftValue = (int)(autoChargeTime / 3600000L);
                delayMillis = autoChargeTime % 3600000L;
                if (delayMillis == 0) {
                    delayMillis = timeLeftValue > 1 ? 3600000L : 60000L;
                } else {
                    timeLeftValue += 1;
                }
                // Rounding up can reach 24; for example, 23.5 hours becomes 24 and is shown as 1
                // day, with a refresh due in half an hour.
                if (timeLeftValue == 24) {
                    timeLeftMillis = 86400000L;
                    timeLeftValue = 1;
                    timeLeftUnits = getActivity().getResources().getQuantityString(
                            R.plurals.v2_plurals_days, timeLeftValue, timeLeftValue);
                } else {
                    timeLeftUnits = getActivity().getResources().getQuantityString(
                            R.plurals.v2_plurals_hours, timeLeftValue, timeLeftValue);
                    timeLeftMillis = timeLeftValue * 3600000L;
                }
            } else if (autoChargeTime > 0) {
                timeLeftValue = (int)(autoChargeTime / 60000L);
                delayMillis = autoChargeTime % 60000L;
                // An exact minute count refreshes a minute later, including at the final minute,
                // after which the last branch shows zero.
                if (delayMillis == 0) {
                    delayMillis = 60000L;
                } else {
                    timeLeftValue += 1;
                }
                // Likewise, 59.5 minutes rounds up to 60 and is shown as 1 hour.
                if (timeLeftValue == 60) {
                    timeLeftMillis = 3600000L;
                    timeLeftValue = 1;
                    timeLeftUnits = getActivity().getResources().getQuantityString(
                            R.plurals.v2_plurals_hours, timeLeftValue, timeLeftValue);
                } else {
                    timeLeftUnits = getActivity().getResources().getQuantityString(
                            R.plurals.v2_plurals_minutes, timeLeftValue, timeLeftValue);
                    timeLeftMillis = timeLeftValue * 60000L;
                }
            } else {
                // With zero or negative time, the value and delay both stay 0. The out-of-savings
                // text shows, the meter empties and the timer is cancelled.
                timeLeftUnits = getActivity().getResources().getQuantityString(
                        R.plurals.v2_plurals_minutes, timeLeftValue, timeLeftValue);
            }

            assert(timeLeftUnits != null);

            if (timeLeftValue == 0) {
                setLegendLines(outOfSavingsText, null, null);
            } else {
                // The text is split around the count so the number gets its own style and line;
                // whitespace in the other parts becomes line breaks.
                String line = String.format(timeLeftFormat, timeLeftUnits).trim();
                String count = String.valueOf(timeLeftValue);
                int countPos = line.indexOf(count);
                assert(countPos >= 0);
                if (countPos >= 0) {
                    SpannableString countString = new SpannableString(count);
                    countString.setSpan(
                            new TextAppearanceSpan(
                                    getActivity(), R.style.v2_text_appearance_charge_up_2_savings_time_left_time),
                            0, count.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Example: if line is "5 days left", the count is at 0, so the legend reads
                    // "5" and then "days\nleft"; a count in the middle yields three lines.
                    if (countPos == 0) {
                        String value1 = line.substring(countPos + count.length()).trim().replaceAll("\\s+", "\n");
                        setLegendLines(countString, value1, null);
                    } else if (countPos + count.length() == line.length()) {
                        String value1 = line.substring(0, countPos).trim().replaceAll("\\s+", "\n");
                        setLegendLines(value1, countString, null);
                    } else {
                        String value1 = line.substring(0, countPos).trim().replaceAll("\\s+", "\n");
                        String value3 = line.substring(countPos + count.length()).trim().replaceAll("\\s+", "\n");
                        setLegendLines(value1, countString, value3);
                    }
                } else {
                    // If the count is not found, the whole line goes on the first legend line.
                    setLegendLines(line, null, null);
                }
            }

            // The fill uses the rounded-up time being shown, not the exact remainder, divided by
            // AppSettings.getWeekMillis().
            meter.setFillRatio((float) (timeLeftMillis * 1.0 / AppSettings.getWeekMillis()));

            // Every branch with time remaining gives a positive delay, so refreshes continue until
            // the time reaches zero.
            if (delayMillis > 0) {
                countdownTimer.schedule(delayMillis);
            } else {
                countdownTimer.cancel();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.v2_fragment_charge_up_2, container, false);

        Resources res = fragment.getResources();
        timeLeftFormat = res.getString(R.string.v2_charge_up_2_prompt_time_left);
        savedFormat = res.getString(R.string.v2_charge_up_2_prompt_saved);
        savedNoSavingsText = res.getString(R.string.v2_charge_up_2_prompt_saved_no_savings);
        outOfSavingsText = res.getString(R.string.v2_out_of_savings);
        savingsPausedText = res.getString(R.string.v2_savings_paused);
        runningLowText = res.getString(R.string.v2_running_low_on_savings);
        stillEnoughText = res.getString(R.string.v2_still_enough_savings_left);
        chargeUpSavingsText = res.getString(R.string.v2_charge_up_savings);
        touchToChargeUpText = res.getString(R.string.v2_touch_to_charge_up);

        buttonLayout = fragment.findViewById(R.id.v2_charge_up_2_button_layout);
        buttonTitle = (TextView)buttonLayout.findViewById(R.id.v2_charge_up_2_button_title);
        buttonMessage = (TextView)buttonLayout.findViewById(R.id.v2_charge_up_2_button_message);
        meter = (ChargeUp2Meter)fragment.findViewById(R.id.v2_charge_up_2_meter);
        legendLine1 = (TextView)fragment.findViewById(R.id.v2_charge_up_2_meter_legend_line1);
        legendLine2 = (TextView)fragment.findViewById(R.id.v2_charge_up_2_meter_legend_line2);
        legendLine3 = (TextView)fragment.findViewById(R.id.v2_charge_up_2_meter_legend_line3);
        messageView = (TextView)fragment.findViewById(R.id.v2_charge_up_2_message);

        // Each new view gets its own click listener bound to this fragment.
        buttonLayout.setOnClickListener(new ButtonClickListener(this));

        ChargeUpManager chargeUpManager = ChargeUpManager.getInstance(getActivity());
        // Registered once per view; onDestroyView removes it, so the two calls must stay paired.
        chargeUpManager.addListener(chargeUpListener);

        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ChargeUpManager chargeUpManager = ChargeUpManager.getInstance(getActivity());
        chargeUpManager.removeListener(chargeUpListener);

        // Dropping the view references makes updateSavedText skip its work once the view is gone.
        buttonLayout = null;
        buttonTitle = null;
        buttonMessage = null;
        meter = null;
        legendLine1 = null;
        legendLine2 = null;
        legendLine3 = null;
        messageView = null;
        // Cleared so that a recreated view still gets its message set, rather than being skipped
        // because the cached text matches.
        lastSavedText = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that ChargeUpObserver ignores charge changes while the fragment is paused.
        isResumed = false;
        // Drops any pending refresh; onResume recomputes the time and reschedules.
        countdownTimer.cancel();
        WebStatsMonitor webStatsMonitor = WebStatsMonitor.getInstance(getActivity());
        webStatsMonitor.removeCallback(statsListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must be set before updateTimeLeft, which does nothing while isResumed is false.
        isResumed = true;
        updateTimeLeft();
        updateCardState();
        WebStatsMonitor webStatsMonitor = WebStatsMonitor.getInstance(getActivity());
        // The callback is added before the first updateSavedText, so later stat changes keep the
        // text current.
        webStatsMonitor.addCallback(statsListener);
        updateSavedText();
    }
}
