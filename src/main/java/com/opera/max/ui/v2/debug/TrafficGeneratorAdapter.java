/*
 * Holds the traffic specs shown in the generator list, kept sorted by delay. It renders each spec
 * as a row with the app icon, the label and a text summary of usage, savings, duration and delay.
 * The activity reads the live list through getItems and the end time through getEndTime, and each
 * row's delete button removes its spec.
 */
package com.opera.max.ui.v2.debug;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.ByteFormatter;
import com.opera.max.web.AppEntry;
import com.opera.max.web.ApplicationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

final class TrafficGeneratorAdapter extends BaseAdapter {
	private final ArrayList items = new ArrayList();
	
	private final LayoutInflater inflater;
	private final ApplicationManager appManager;
	final TrafficGeneratorActivity activity;
	
	private TrafficSpec specAt(int position) {
		return (TrafficSpec)items.get(position);
	}
	
	public TrafficGeneratorAdapter(TrafficGeneratorActivity activity) {
		this.activity = activity;
		this.inflater = activity.getLayoutInflater();
		this.appManager = ApplicationManager.getInstance();
	}
	
	public final ArrayList getItems() {
		return items;
	}
	
	public final void removeAt(int position) {
		items.remove(position);
		this.notifyDataSetChanged();
	}
	
	public final void addSpec(TrafficSpec spec) {
		items.add(spec);
		// Sorts the whole list by ascending delay after each add; Collections.sort is stable, so
		// specs with equal delays keep their insertion order.
		Collections.sort(items, new Comparator() {
			@Override
			public int compare(Object obj0, Object obj1) {
				TrafficSpec spec0 = (TrafficSpec)obj0;
				TrafficSpec spec1 = (TrafficSpec)obj1;
				return spec0.delayMs < spec1.delayMs ? -1 : spec0.delayMs == spec1.delayMs ? 0 : 1;
			}
		});
		this.notifyDataSetChanged();
	}
	
	/**
	 * Returns the latest delay plus duration across all specs, or 0 for an empty list; a spec at
	 * delay 0 lasting 60,000 ms and one at delay 30,000 lasting 60,000 ms give 90,000.
	 */
	public final long getEndTime() {
		long time = 0;
		for (TrafficSpec spec : (ArrayList<TrafficSpec>) items) {
			time = Math.max(time, spec.delayMs + spec.durationMs);
		}
		return time;
	}
	
	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return specAt(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView != null) {
			view = convertView;
		} else {
			view = inflater.inflate(R.layout.v2_traffic_generator_item, parent, false);
			// The click listener is attached only once per inflated row and reads holder.position,
			// so the position must be updated on every bind below; otherwise a recycled row would
			// delete the spec it first showed.
			final ItemViewHolder holder = new ItemViewHolder(this);
			holder.position = position;
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.info = (TextView) view.findViewById(R.id.info);
			
			View delete = view.findViewById(R.id.remove);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					removeAt(holder.position);
				}
			});
			
			view.setTag(holder);
		}

		TrafficSpec spec = specAt(position);
		AppEntry entry = appManager.getApp(spec.appId);
		ItemViewHolder holder = (ItemViewHolder) view.getTag();
		holder.position = position;
		holder.icon.setImageDrawable(activity.iconCache.getIcon(spec.appId));
		// An app that ApplicationManager no longer knows gets an empty label.
		holder.name.setText(entry == null ? "" : entry.getLabel());
		
		String usageFormat = "Used: %s Saved:%s Time:%s Delay:%s";
		String info = String.format(usageFormat,
				ByteFormatter.formatBytes(spec.usageBytes, spec.usageBytes),
				ByteFormatter.formatBytes(spec.savingBytes, spec.savingBytes),
				TrafficGeneratorActivity.formatDuration(spec.durationMs), 
				TrafficGeneratorActivity.formatDuration(spec.delayMs));
		holder.info.setText(info);

		return view;
	}
}
