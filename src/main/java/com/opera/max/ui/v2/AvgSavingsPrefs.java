/*
 * Process-wide holder of a private preferences file of per-app savings ratios, read back as
 * AppSavings.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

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
        // Keeps the application context, so the singleton does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();

        prefs = this.context.getSharedPreferences("com.opera.max.avg_savings",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored ratio of every app; keys starting with "#" are not apps and are skipped.
     */
    public List<AppSavings> getApps() {
        List<AppSavings> apps = new ArrayList<AppSavings>();
        // Order follows the map's key set, which is unspecified; each value is read as a float,
        // defaulting to 0.
        for (String key : prefs.getAll().keySet()) {
            if (!key.startsWith("#")) {
                apps.add(new AppSavings(key, prefs.getFloat(key, 0.0F)));
            }
        }
        return apps;
    }
}
