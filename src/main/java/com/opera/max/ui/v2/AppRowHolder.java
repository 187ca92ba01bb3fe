/*
 * Caches one app row's checkbox, name and icon views and stores itself as the row's tag, so the
 * adapter can skip the view lookups when that row is recycled.
 */
package com.opera.max.ui.v2;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;

final class AppRowHolder {
    final FeedbackAppAdapter adapter;
    public final CheckBox checkBox;
    public final TextView nameView;
    public final ImageView iconView;

    public AppRowHolder(FeedbackAppAdapter adapter, View row) {
        this.adapter = adapter;
        this.checkBox = (CheckBox) row.findViewById(R.id.v2_app_checkbox);
        this.nameView = (TextView) row.findViewById(R.id.v2_app_name);
        this.iconView = (ImageView) row.findViewById(R.id.v2_app_icon);
        row.setTag(this);
    }
}
