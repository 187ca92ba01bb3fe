/*
 * Caches the four child views of a blocked-app row, avoiding repeated lookups.
 */
package com.opera.max.ui.v2;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class BlockedAppViewHolder {
    public TextView appName;
    public TextView usage;
    public CheckBox enabled;
    public ImageView icon;
}
