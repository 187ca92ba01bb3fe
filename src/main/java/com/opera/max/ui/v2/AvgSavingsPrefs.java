package com.opera.max.ui.v2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide singleton holding the private "com.opera.max.avg_savings" preferences file.
 */
public final class AvgSavingsPrefs {
    private Context context;

    private static AvgSavingsPrefs instance;
    public static synchronized AvgSavingsPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AvgSavingsPrefs(context);
        }
        return instance;
    }

    public SharedPreferences prefs;

    private AvgSavingsPrefs(Context context) {
        // Holds the application context rather than the caller's context, because the singleton
        // lives as long as the process.
        this.context = context.getApplicationContext();

        prefs = this.context.getSharedPreferences("com.opera.max.avg_savings",
                Context.MODE_PRIVATE);
    }
}
