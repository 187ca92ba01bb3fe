/*
 * Builds, once in the constructor, a fixed list of up to five apps with the best savings ratios,
 * and shows each as a row with label, percentage and icon. Apps are sorted by ratio, highest
 * first. Only those the ApplicationManager knows and marks as flagged are kept, and the rows
 * cannot be selected or clicked.
 */
package com.opera.max.ui.v2;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.web.AppEntry;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Display-only list of the installed, flagged apps with the highest average savings (at least
 * 0.30), at most five, highest first.
 */
final class AppListAdapter extends BaseAdapter {
    private final AvgSavingsActivity activity;
    private final LayoutInflater inflater;
    private final List<AppSavingsEntry> items = new ArrayList<AppSavingsEntry>();

    AppListAdapter(AvgSavingsActivity activity, LayoutInflater inflater, List<AppSavings> apps) {
        this.activity = activity;
        this.inflater = inflater;

        // Sorts a copy so the caller's list keeps its order.
        List<AppSavings> sorted = new ArrayList<AppSavings>(apps);
        Collections.sort(sorted, new Comparator<AppSavings>() {
            @Override
            public int compare(AppSavings lhs, AppSavings rhs) {
                return Float.compare(rhs.savingsRatio, lhs.savingsRatio);
            }
        });

        ApplicationManager appManager = ApplicationManager.getInstance(activity);
        for (AppSavings usage : sorted) {
            // The list is sorted highest first, so the first ratio under 0.30 means no later one
            // qualifies and the loop stops there. For example, ratios 0.9, 0.5 (unflagged), 0.4
            // and 0.2 give rows 0.9 and 0.4.
            if (usage.savingsRatio < 0.30f || items.size() == 5) {
                break;
            }
            AppEntry app = appManager.getApp(usage.packageName, 0);
            if (app != null && app.isFlagged()) {
                items.add(new AppSavingsEntry(app, usage));
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reuses the recycled row when the list passes one, and inflates a new row only otherwise.
        if (view == null) {
            view = inflater.inflate(R.layout.v2_fragment_first_run_savings_item, parent, false);
        }
        AppSavingsEntry item = items.get(position);

        ((TextView) view.findViewById(R.id.v2_item_app_name)).setText(item.app.getLabel());
        ((TextView) view.findViewById(R.id.v2_item_savings)).setText(
                String.format(activity.percentFormat, (int) (item.usage.savingsRatio * 100)));

        Drawable icon = null;
        // Apps with children get no icon of their own. They, and packages whose lookup fails, fall
        // back to the default icon.
        if (!item.app.hasChildren()) {
            try {
                icon = activity.getPackageManager().getApplicationIcon(item.app.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        ((ImageView) view.findViewById(R.id.v2_item_icon)).setImageDrawable(
                icon != null ? icon : AppIconCache.loadDefaultIcon(activity));
        return view;
    }
}
