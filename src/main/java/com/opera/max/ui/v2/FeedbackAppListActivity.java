/*
 * Lets the user tick apps known to the application manager and returns the ticked ids to the
 * caller as an activity result. refreshAppList builds a flagged, label-sorted list, hands it to a
 * FeedbackAppAdapter and prunes stale ids from checkedAppIds. It runs on create, on every resume
 * and whenever the manager listener reports an update; that listener is subscribed only between
 * onResume and onPause. Back and the done button both go through returnCheckedApps, which packs
 * the set into the result and finishes.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.AppEntry;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ManagerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FeedbackAppListActivity extends Activity {
    private ApplicationManager appManager;
    private ManagerListener appChangeListener;

    /**
     * Holds checked app ids as Integer values; returnCheckedApps unboxes each element, so anything
     * else stored here fails with a ClassCastException.
     */
    final Set checkedAppIds = new HashSet();
    /**
     * Created in onCreate, then released and nulled in onDestroy.
     */
    AppIconCache appCheckedStates;

    private ListView appListView;

    /**
     * The result holds a Bundle under the EXTRA_PARAMS key whose KEY_CHECKED_APPS entry is an int
     * array in the set's iteration order; an empty set yields an empty array, not a missing entry.
     */
    final void returnCheckedApps() {
        Bundle params = new Bundle();
        int[] checkedIds = new int[checkedAppIds.size()];
        int i = 0;
        for (Iterator it = checkedAppIds.iterator(); it.hasNext(); ++i) {
            checkedIds[i] = (Integer) it.next();
        }
        params.putIntArray("com.opera.max.ui.v2.FeedbackAppListActivity.KEY_CHECKED_APPS", checkedIds);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("com.opera.max.ui.v2.FeedbackAppListActivity.EXTRA_PARAMS", params);
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    final void refreshAppList() {
        List apps = new ArrayList();
        // Keeps flagged apps, except system apps that have children.
        for (AppEntry info : (Set<AppEntry>) appManager.getApps(3)) {
            if (info.isFlagged()) {
                if (!info.hasChildren() || !info.isSystem()) {
                    apps.add(info);
                }
            }
        }

        Collections.sort(apps, new Comparator() {
            @Override
            public final int compare(Object lhs, Object rhs) {
                AppEntry lApp = (AppEntry) lhs;
                AppEntry rApp = (AppEntry) rhs;
                return lApp.getLabel().compareToIgnoreCase(rApp.getLabel());
            }
        });

        // Drops checked ids whose app the manager no longer knows or that is no longer flagged,
        // using the iterator's remove to edit the set while walking it.
        Iterator appIter = checkedAppIds.iterator();
        while (appIter.hasNext()) {
            Integer id = (Integer) appIter.next();
            AppEntry info = appManager.getApp(id.intValue());
            if (info == null || !info.isFlagged()) {
                appIter.remove();
            }
        }

        // The adapter is created once; later refreshes only swap its items, so the list view keeps
        // the same adapter.
        FeedbackAppAdapter adapter = (FeedbackAppAdapter) appListView.getAdapter();
        if (adapter == null) {
            adapter = new FeedbackAppAdapter(this, this, apps);
            appListView.setAdapter(adapter);
        } else {
            adapter.setItems(apps);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations finishes with no transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Back returns the current selection with RESULT_OK instead of cancelling.
        returnCheckedApps();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appManager = ApplicationManager.getInstance(this);
        checkedAppIds.clear();
        appCheckedStates = new AppIconCache(this, 24);
        appChangeListener = new ManagerListener(this) {
            @Override
            public final void onManagerUpdated(ApplicationManager manager) {
                refreshAppList();
            }
        };

        setContentView(R.layout.v2_dialog_feedback_applist);
        setFinishOnTouchOutside(false);
        appListView = (ListView) findViewById(R.id.v2_feedback_applistview);

        Button doneButton = (Button) findViewById(R.id.v2_feedback_applist_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                returnCheckedApps();
            }
        });

        assert getIntent() != null;

        if (getIntent() != null) {
            // -1 means no title extra was given, and the layout's own title text stays.
            int titleId = getIntent().getIntExtra("com.opera.max.ui.v2.FeedbackAppListActivity.EXTRA_TITLE_ID", -1);
            if (titleId != -1) {
                TextView titleView = (TextView) findViewById(R.id.v2_feedback_applist_title);
                titleView.setText(titleId);
            }
        }

        refreshAppList();
    }

    @Override
    protected void onDestroy() {
        if (appCheckedStates != null) {
            appCheckedStates.release();
            appCheckedStates = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        appChangeListener.unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAppList();
        appChangeListener.subscribe();
    }
}
