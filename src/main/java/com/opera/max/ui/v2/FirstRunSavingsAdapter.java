/*
 * Builds a first-run list of up to five flagged apps whose average savings ratio is at least 0.30,
 * highest first, and shows each one's label, percentage and icon. The entries are fixed in the
 * constructor; getView only binds them. Every position is disabled, so rows are display-only.
 */
package com.opera.max.ui.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.web.AppEntry;
import com.opera.max.web.ApplicationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

final class FirstRunSavingsAdapter extends BaseAdapter {

    final FirstRunFragment fragment;

    private LayoutInflater inflater;
    private List items;
    private AppSavingsEntry getEntry(int position) {
        return (AppSavingsEntry) items.get(position);
    }

    public FirstRunSavingsAdapter(FirstRunFragment fragment, LayoutInflater inflater, List avgApps) {
        this.fragment = fragment;
        this.inflater = inflater;
        this.items = buildEntries(avgApps);
    }

    private List buildEntries(List avgApps) {
        // Sorts the caller's list in place, highest first, which lets the loop stop at the first
        // ratio below 0.30.
        Collections.sort(avgApps, new Comparator<AppSavings>() {
            @Override
            public int compare(AppSavings lhs, AppSavings rhs) {
                return Float.compare(rhs.savingsRatio, lhs.savingsRatio);
            }
        });

        List entries = new ArrayList();

        ApplicationManager appManager = ApplicationManager.getInstance(fragment.getActivity());

        Iterator it = avgApps.iterator();
        while (it.hasNext()) {
            AppSavings avgApp = (AppSavings) it.next();

            if (avgApp.savingsRatio < 0.30f) {
                break;
            }

            // Apps that getApp does not return, or that are not flagged, are skipped without
            // counting toward the limit of five.
            AppEntry app = appManager.getApp(avgApp.packageName, 0);
            if (app != null && app.isFlagged()) {
                // The returned icon is discarded here; getView asks the same loader for this uid
                // again when binding.
                fragment.iconLoader.getIcon(app.getUid());
                entries.add(new AppSavingsEntry(app, avgApp));

                if (entries.size() == 5) {
                    break;
                }
            }
        }

        return entries;
    }

    @Override
    public final boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public final boolean isEnabled(int position) {
        return false;
    }

    @Override
    public final int getCount() {
        return items.size();
    }
    @Override
    public final Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }


    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view  = inflater.inflate(R.layout.v2_fragment_first_run_savings_item, viewGroup, false);
        }

        AppSavingsEntry si = getEntry(position);

        SavingsItemHolder pv = null;
        // SavingsItemHolder stores itself in the tag when built, so later binds of the same view
        // reuse it.
        if (view.getTag() != null) {
            pv = (SavingsItemHolder )view.getTag();
        } else {
            pv = new SavingsItemHolder(this, view);
        }

        pv.appName.setText(si.app.getLabel());
        // The ratio is truncated, not rounded: 0.456 becomes 45, shown as 45%.
        pv.savings.setText(String.format(Locale.getDefault(),
                "%d%%", (int) (si.usage.savingsRatio * 100)));
        pv.icon.setImageDrawable(fragment.iconLoader.getIcon(si.app.getUid()));

        return view;
    }

}
