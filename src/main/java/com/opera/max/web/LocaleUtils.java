/*
 * Formats timestamps with the device time format, putting the AM/PM marker on its own line and
 * styling it. Also relays locale-change broadcasts to registered listeners. The time format is
 * cached statically and refreshed by the receiver.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import com.opera.max.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LocaleUtils {
    private static LocaleUtils instance;

    final ChangeListenerRegistry listeners = new ChangeListenerRegistry();

    static java.text.DateFormat timeFormat;
    public static SpannableString formatTimeStamp(Context context, long time) {
        Date timeStamp = new Date(time);
        // Pattern "a" yields the locale's AM/PM marker for this time. If the time format does not
        // contain it, as with a 24-hour format, the plain string is returned.
        SimpleDateFormat dateFormat = new SimpleDateFormat("a", Locale.getDefault());
        String designator = dateFormat.format(timeStamp);
        if (timeFormat == null)
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        String result = timeFormat.format(timeStamp);
        int designatorPos = result.indexOf(designator);
        if (designatorPos < 0)
            return new SpannableString(result);

        // designatorPos stays valid after this swap because one space becomes one line break, so
        // the length is unchanged. Example: "9:05 PM" becomes "9:05" and "PM" on two lines, with
        // the span over positions 5 to 7.
        int wordBreak = result.indexOf(" ");
        // Only a space after the first character that has text after it is replaced.
        if (wordBreak > 0 && wordBreak + 1 < result.length()) {
            result = result.substring(0, wordBreak) + '\n' + result.substring(wordBreak + 1);
        }

        SpannableString spannableResult = new SpannableString(result);
        spannableResult.setSpan(new TextAppearanceSpan(context, R.style.v2_text_appearance_timeline_stamp_time_designator),
                designatorPos, designatorPos + designator.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableResult;
    }

    public static synchronized LocaleUtils getInstance() {
        if (instance == null)
            instance = new LocaleUtils();
        return instance;
    }

    public static synchronized LocaleUtils peekInstance() {
        return instance;
    }

    public void addListener(ChangeListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(ChangeListener listener) {
        listeners.removeListener(listener);
    }

    private LocaleUtils() {

    }

    public static class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocaleUtils utils = peekInstance();
            // Does nothing until getInstance has been called. The cached format is replaced before
            // listeners run, so they reformat with the new one.
            if (utils != null && intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                timeFormat = android.text.format.DateFormat.getTimeFormat(context);
                utils.listeners.notifyListeners();
            }
        }
    }
}
