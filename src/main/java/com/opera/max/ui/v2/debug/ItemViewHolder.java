/*
 * Holds the views of one traffic spec row and the position it currently shows, which that row's
 * delete button removes.
 */
package com.opera.max.ui.v2.debug;

import android.widget.ImageView;
import android.widget.TextView;

final class ItemViewHolder {
	final TrafficGeneratorAdapter adapter;
	public int position;
	public ImageView icon;
	public TextView name;
	public TextView info;
	
	ItemViewHolder(TrafficGeneratorAdapter adapter) {
		this.adapter = adapter;
	}
}
