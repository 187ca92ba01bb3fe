/*
 * Caches the name and icon views of one app spinner row and is stored in that row view's tag.
 */
package com.opera.max.ui.v2.debug;

import android.widget.ImageView;
import android.widget.TextView;

final class AppItemHolder {
	final AppSpinnerAdapter adapter;
	public TextView name;
	public ImageView icon;
	
	AppItemHolder(AppSpinnerAdapter adapter) {
		this.adapter = adapter;
	}
}
