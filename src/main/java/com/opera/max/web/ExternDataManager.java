/*
 * Remembers which uids count as active, keeping them in a set and persisting each one as a
 * preference key so the set survives restarts.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ExternDataManager {
    private final ApplicationManager appManager;
    private final Set uids = new HashSet();
    private final SharedPreferences prefs;

    public ExternDataManager(Context context, ApplicationManager appManager) {
        this.appManager = appManager;
        prefs = context.getApplicationContext().getSharedPreferences("com.opera.boost.extern_data_manager2",
                0);
        // Only the keys matter; each is parsed back to an int uid, and keys that are not numbers
        // are skipped.
        Map externAppMap = prefs.getAll();

        if (externAppMap != null && !externAppMap.isEmpty()) {
            Iterator iterator = externAppMap.keySet().iterator();

            while (iterator.hasNext()) {
                String uidStr = (String) iterator.next();
                try {
                    int uid = Integer.valueOf(uidStr).intValue();
                    uids.add(uid);
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    /**
     * A known uid answers true at once; otherwise a uid becomes known only if its app entry is
     * flagged and TrafficStats reports received or sent bytes above zero, and then it is added to
     * both the set and the preferences.
     */
    public final synchronized boolean isActiveUid(int uid) {
        boolean isActive = true;

        if (!uids.contains(uid)) {
            AppEntry entry = appManager.getApp(uid);
            assert entry != null;

            if (entry != null && entry.isFlagged()) {
                long rxBytes = TrafficStats.getUidRxBytes(uid);
                long txBytes = TrafficStats.getUidTxBytes(uid);

                // TrafficStats returns -1 when counts are unsupported, which fails both tests and
                // leaves the uid inactive.
                if (rxBytes > 0L || txBytes > 0L) {
                    uids.add(uid);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(String.valueOf(uid), true);
                    editor.apply();
                    isActive = true;
                } else {
                    isActive = false;
                }
            } else {
                isActive = false;
            }
        }

        return isActive;
    }
}
