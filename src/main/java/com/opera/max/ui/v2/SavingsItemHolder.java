/*
 * Looks up the name, savings and icon views of one first-run savings row once and caches them.
 */
package com.opera.max.ui.v2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;

final class SavingsItemHolder {

    final FirstRunSavingsAdapter adapter;

    public TextView appName;
    public TextView savings;
    public ImageView icon;

    public SavingsItemHolder(FirstRunSavingsAdapter adapter, View view) {
        this.adapter = adapter;

        appName = (TextView) view.findViewById(R.id.v2_item_app_name);
        savings = (TextView) view.findViewById(R.id.v2_item_savings);
        icon = (ImageView) view.findViewById(R.id.v2_item_icon);

        // Setting itself as the view's tag is what lets the adapter reuse it.
        view.setTag(this);
    }
}
