/*
 * Draws a savings pass card: title, status message, icon, and a remaining-time readout split over
 * three text lines with the number enlarged by a span. applyPassState turns a ChargeUpNotifier
 * state into a ChargeLevel and a time from AppSettings. The public updateTimeLeft instead derives
 * the level from the time through ChargeLevel.levelFromMillis. Both end in the private
 * updateTimeLeft, which picks the message, icon and number style, rounds the time up to the
 * largest fitting unit and returns the milliseconds until that readout changes. The setCustom
 * methods replace the title, background or cached messages.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.web.ChargeLevel;
import com.opera.max.web.ChargeUpNotifier;

public class SavingsPassWidget extends LinearLayout {

    private TextView title;
    private TextView message;
    private TextView timeLeftLine1;
    private TextView timeLeftLine2;
    private TextView timeLeftLine3;
    private ImageView icon;
    /**
     * Cached message texts, loaded in initViews and replaceable through the setCustom methods;
     * updateTimeLeft reads them on every call.
     */
    private CharSequence expiredMessage;
    private CharSequence lowOnSavingsMessage;
    private CharSequence fullyChargedMessage;

    public SavingsPassWidget(Context context) {
        super(context);
        initViews(context);
    }

    public SavingsPassWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SavingsPassWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true places the inflated views inside this widget, so the findViewById
        // calls below find them on this.
        View view = layoutInflater.inflate(R.layout.v2_savings_pass_widget, this, true);

        expiredMessage = view.getResources().getString(R.string.v2_app_passes_app_pass_expired);
        lowOnSavingsMessage = view.getResources().getString(
                R.string.v2_app_passes_app_pass_low_on_savings);
        fullyChargedMessage = view.getResources().getString(R.string.v2_app_pass_activated);

        this.setOrientation(HORIZONTAL);
        this.setBackgroundResource(R.drawable.v2_card_pass);

        icon = (ImageView) findViewById(R.id.v2_app_pass_icon);
        title = (TextView) findViewById(R.id.v2_app_pass_title);
        message = (TextView) findViewById(R.id.v2_app_pass_message);
        timeLeftLine1 = (TextView) findViewById(R.id.v2_app_pass_time_left_part_line1);
        timeLeftLine2 = (TextView) findViewById(R.id.v2_app_pass_time_left_part_line2);
        timeLeftLine3 = (TextView) findViewById(R.id.v2_app_pass_time_left_part_line3);

        icon.setImageResource(R.drawable.v2_savings_pass_icon_44x44);
        title.setText(R.string.v2_savings_pass_name);
    }

    /**
     * Returns the milliseconds until the shown value changes, or 0 when nothing is left, so the
     * caller can schedule the next refresh.
     */
    private long updateTimeLeft(long remainingMillis, ChargeLevel level) {
        // This starting style covers the default branch, which leaves the message and icon as they
        // were.
        int appearanceId = R.style.v2_text_appearance_app_pass_button_time_left_part_enough_time;

        switch (level) {
            case HIGH:
            case MEDIUM: {
                message.setText(fullyChargedMessage);
                icon.setImageResource(R.drawable.v2_savings_pass_icon_44x44);
                appearanceId = R.style.v2_text_appearance_app_pass_button_time_left_part_enough_time;
                break;
            }
            case LOW: {
                message.setText(lowOnSavingsMessage);
                icon.setImageResource(R.drawable.v2_savings_pass_icon_44x44);
                appearanceId = R.style.v2_text_appearance_app_pass_button_time_left_part_little_time;
                break;
            }
            case OUT_OF_CHARGE: {
                message.setText(expiredMessage);
                appearanceId = R.style.v2_text_appearance_app_pass_button_time_left_part_no_time;
                icon.setImageResource(R.drawable.v2_savings_pass_icon_off_44x44);
                break;
            }
            default:
                break;
        }

        int leftValue;
        String leftPartString;

        // Time until the displayed value changes next.
        long nextRemaining = 0;
        long msPerMinute = 1000 * 60;
        long msPerHour = msPerMinute * 60;
        long msPerDay = msPerHour * 24;
        final long msPerWeek = msPerDay * 7;

        // Under an hour the count is in minutes, rounded up. For example, 90,500 ms gives 1 whole
        // minute and a remainder of 30,500 ms, so 2 minutes is shown and the next change is 30,500
        // ms away.
        if (remainingMillis < msPerHour) {
            if (remainingMillis > 0) {
                int minutes = (int) (remainingMillis / msPerMinute);
                nextRemaining = remainingMillis % msPerMinute;
                // On an exact minute nothing is rounded, and the value holds for a full minute.
                if (nextRemaining == 0) {
                    nextRemaining = msPerMinute;
                } else {
                    minutes++;
                }
                // Rounding up can reach 60; for example, 3,599,999 ms gives 59 plus one, which is
                // shown as 1 hour.
                if (minutes == 60) {
                    leftValue = 1;
                    leftPartString = getResources().getQuantityString(R.plurals.v2_plurals_hours,
                            leftValue, leftValue);
                } else {
                    leftValue = minutes;
                    leftPartString = getResources().getQuantityString(R.plurals.v2_plurals_minutes,
                            leftValue, leftValue);
                }
            } else {
                // Zero or negative time shows 0 minutes and returns 0.
                leftValue = 0;
                nextRemaining = 0;
                leftPartString = getResources().getQuantityString(R.plurals.v2_plurals_minutes,
                        leftValue, leftValue);
            }
        } else if (remainingMillis < msPerDay) {
            // Hours are rounded up the same way, so 23 hours 30 minutes becomes 24 and is shown as
            // 1 day.
            leftValue = (int) (remainingMillis / msPerHour);
            nextRemaining = remainingMillis % msPerHour;
            if (nextRemaining == 0) {
                // On an exact hour count above one, the value holds for an hour. At exactly 1 hour
                // it changes after one minute, when the minute branch shows 59 minutes.
                nextRemaining = leftValue > 1 ? msPerHour : msPerMinute;
            } else {
                leftValue++;
            }
            if (leftValue == 24) {
                leftValue = 1;
                leftPartString = getResources().getQuantityString(R.plurals.v2_plurals_days,
                        leftValue, leftValue);
            } else {
                leftPartString = getResources().getQuantityString(R.plurals.v2_plurals_hours,
                        leftValue, leftValue);
            }
        } else if (remainingMillis < msPerWeek) {
            // Days from 1 up to under 7, rounded up. On an exact count above one the value holds a
            // day; at exactly 1 day it holds an hour, until the hour branch shows 23 hours.
            leftValue = (int) (remainingMillis / msPerDay);
            nextRemaining = remainingMillis % msPerDay;
            if (nextRemaining == 0) {
                nextRemaining = leftValue > 1 ? msPerDay : msPerHour;
            } else {
                leftValue++;
            }
            leftPartString = getResources().getQuantityString(R.plurals.v2_plurals_days,
                    leftValue, leftValue);
        } else {
            // Weeks are rounded up, so 8 days gives 1 week plus a remainder and is shown as 2
            // weeks.
            leftValue = (int) (remainingMillis / msPerWeek);
            nextRemaining = remainingMillis % msPerWeek;
            if (nextRemaining == 0) {
                nextRemaining = leftValue > 1 ? msPerWeek : msPerDay;
            } else {
                leftValue++;
            }
            // leftValue is 1 here only for exactly one week, since any remainder would have raised
            // it to 2. That case is shown as 7 days and changes a day later to 6 days.
            if (leftValue == 1) {
                leftValue = 7;
                leftPartString = getResources().getQuantityString(R.plurals.v2_plurals_days,
                        leftValue, leftValue);
            } else {
                leftPartString = getResources().getQuantityString(R.plurals.v2_plurals_weeks,
                        leftValue, leftValue);
            }
        }

        // The number is formatted with the current locale and searched for in the plural text, so
        // it can be styled apart from its unit.
        String leftValueString = String.format(getResources().getConfiguration().locale, "%d", leftValue);
        int valueIndex = leftPartString.indexOf(leftValueString);
        if (valueIndex >= 0) {
            CharSequence part1 = null;
            CharSequence partBig = null;
            CharSequence part2 = null;

            // Text after the number goes to the third line and text before it to the first, with
            // runs of whitespace turned into line breaks so a multiword unit stacks. For example,
            // "5 minutes" gives an empty first line, 5 in the middle and minutes on the third
            // line.
            if (valueIndex == 0) {
                part2 = leftPartString.substring(valueIndex + leftValueString.length())
                        .trim().replaceAll("\\s+", "\n");
            } else if (valueIndex + leftValueString.length() == leftPartString.length()) {
                part1 = leftPartString.substring(0, valueIndex)
                        .trim().replaceAll("\\s+", "\n");
            } else {
                part1 = leftPartString.substring(0, valueIndex)
                        .trim().replaceAll("\\s+", "\n");
                part2 = leftPartString.substring(valueIndex + leftValueString.length())
                        .trim().replaceAll("\\s+", "\n");
            }

            SpannableString spanString = new SpannableString(leftValueString);
            spanString.setSpan(new TextAppearanceSpan(getContext(), appearanceId), 0,
                    leftValueString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            partBig = spanString;

            setTimeLeftText(part1, partBig, part2);
        } else {
            // When the plural text does not contain the number as formatted, the whole text goes
            // on the first line and the other two lines are hidden.
            setTimeLeftText(leftPartString, null, null);
        }

        return nextRemaining;
    }

    public final void applyPassState(ChargeUpNotifier passState) {
        // NORMAL maps to HIGH, CRITICAL to LOW and EXPIRED to OUT_OF_CHARGE; any other state keeps
        // HIGH.
        ChargeLevel level = ChargeLevel.HIGH;
        switch (passState) {
            case NORMAL:
                level = ChargeLevel.HIGH;
                break;
            case CRITICAL:
                level = ChargeLevel.LOW;
                break;
            case EXPIRED:
                level = ChargeLevel.OUT_OF_CHARGE;
                break;
            default:
                break;
        }

        // Stays 0 for OUT_OF_CHARGE, so an expired pass reads 0 minutes.
        long remaining = 0;

        switch (level) {
            case HIGH:
                remaining = AppSettings.getHighTimeLeft();
                break;
            case MEDIUM:
                remaining = AppSettings.getMediumTimeLeft();
                break;
            case LOW:
                remaining = AppSettings.getLowTimeLeft();
                break;
            default:
                break;
        }

        // The returned refresh delay is dropped here.
        updateTimeLeft(remaining, level);
    }

    public final long updateTimeLeft(long remainingMillis) {
        ChargeLevel chargeLevel = ChargeLevel.levelFromMillis(remainingMillis);
        return updateTimeLeft(remainingMillis, chargeLevel);
    }

    private void setTimeLeftText(CharSequence part1, CharSequence partBig, CharSequence part2) {
        setTextOrHide(timeLeftLine1, part1);
        setTextOrHide(timeLeftLine2, partBig);
        setTextOrHide(timeLeftLine3, part2);
    }

    private static void setTextOrHide(TextView textView, CharSequence text) {
        // Null or empty text uses GONE, so the line takes no space and the remaining lines close
        // up.
        if (text == null || text.length() == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            // Spanned text is set with the SPANNABLE buffer type so the number's appearance span
            // is kept.
            if (text instanceof Spanned) {
                textView.setText(text, TextView.BufferType.SPANNABLE);
            } else {
                textView.setText(text);
            }
        }

    }

    public void setCustomTitle(int resourceId) {
        title.setText(resourceId);
    }

    public void setCustomFullyChargedMessage(int stringResourceId) {
        // Takes effect at the next updateTimeLeft or applyPassState, since those are where the
        // message view is written.
        fullyChargedMessage = getResources().getString(stringResourceId);
    }

    public void setCustomFullyChargedMessage(CharSequence message) {
        fullyChargedMessage = message;
    }

    public void setCustomLowOnSavingsMessage(int stringResourceId) {
        lowOnSavingsMessage = getResources().getString(stringResourceId);
    }

    public void setCustomExpiredMessage(int stringResourceId) {
        expiredMessage = getResources().getString(stringResourceId);
    }

    public void setCustomBackground(int drawableResourceId) {
        this.setBackgroundResource(drawableResourceId);
    }

}
