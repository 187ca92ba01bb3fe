/*
 * Keeps an install referrer string. The first lookup seeds stored preferences from BoostConfig
 * once, and later lookups use the cached value. The receiver replaces the value with a URL-decoded
 * referrer extra and then tells PreinstallHandler.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.opera.max.util.StringUtils;
import com.opera.max.vpn.BoostConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ReferrerReceiver extends BroadcastReceiver {

    private static boolean referrerLoaded;
    private static String referrer = "";

    public static synchronized String getReferrer(Context context) {
        // Cached for the life of the process after the first load.
        if (referrerLoaded)
            return referrer;

        SharedPreferences prefs = context.getSharedPreferences("com.opera.max.referrer", Context.MODE_PRIVATE);
        // After the one-time seeding, the stored value always wins over the config.
        if (prefs.getBoolean("integrated", false))
            referrer = prefs.getString("referrer", "");
        else {
            String configReferrer = BoostConfig.getReferrerId(context);
            prefs.edit().putString("referrer", configReferrer).putBoolean("integrated", true).apply();
            referrer = configReferrer;
        }


        referrerLoaded = true;
        return referrer;
    }

    private static synchronized void saveReferrer(Context context, String value) {
        // check current referrer to prevent reseting referrer
        if (StringUtils.isEmpty(value) || value.equalsIgnoreCase(getReferrer(context)))
            return;
        referrer = value;
        SharedPreferences prefs = context.getSharedPreferences("com.opera.max.referrer", Context.MODE_PRIVATE);
        // commit writes synchronously, unlike the apply used when seeding.
        prefs.edit().putString("referrer", value).commit();

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrerExtra = intent.getStringExtra("referrer");
        if (referrerExtra != null) {
            try {
                // If decoding fails, the raw extra is kept.
                referrerExtra = URLDecoder.decode(referrerExtra, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {}
            saveReferrer(context.getApplicationContext(), referrerExtra);
            // Runs even when saveReferrer skipped the value.
            PreinstallHandler handler = PreinstallHandler.getInstance(context);
            handler.onReferrerUpdated();
        }
    }
}
