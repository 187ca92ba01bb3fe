/*
 * Holds the views of one app usage row along with the last usage and savings strings written to
 * it, letting AppsUsageAdapter skip unchanged text.
 */
package com.opera.max.ui.v2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class AppsUsageViewHolder {
    final AppsUsageAdapter adapter;
    public TextView usageText;
    public TextView savingsText;
    public String lastUsageText;
    public String lastSavingsText;
    public View noSavingsIcon;
    public StripChart stripChart;
    public View noDataView;
    public ImageView appIcon;
    public TextView nameText;
    public View arrowView;

    private AppsUsageViewHolder(AppsUsageAdapter owner) {
        adapter = owner;
    }

    /**
     * true hides chart, usage, savings and the no-savings icon and shows the no-data view; false
     * shows chart and usage only, leaving savings and icon to the caller.
     */
    public final void setNoDataState(boolean enabled) {
    	stripChart.setVisibility(enabled ? View.GONE : View.VISIBLE);
    	if (enabled) {
    		usageText.setVisibility(View.GONE);
    		savingsText.setVisibility(View.GONE);
    		noSavingsIcon.setVisibility(View.GONE);
    	} else {
    		usageText.setVisibility(View.VISIBLE);
    	}
        noDataView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    AppsUsageViewHolder(AppsUsageAdapter owner, byte ignored) {
        this(owner);
    }
}
