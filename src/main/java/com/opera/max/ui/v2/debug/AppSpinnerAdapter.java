/*
 * Fills the app spinner in the traffic generator dialog with the apps from ApplicationManager,
 * sorted by label, and reuses row views through a holder stored in each view's tag.
 */
package com.opera.max.ui.v2.debug;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.web.AppEntry;
import com.opera.max.web.ApplicationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class AppSpinnerAdapter extends BaseAdapter {
	private final List apps;
	private final LayoutInflater inflater;
	final TrafficGeneratorAppDialog dialog;
	
	private AppEntry appAt(int position) {
		return (AppEntry)apps.get(position);
	}
	
	public AppSpinnerAdapter(TrafficGeneratorAppDialog dialog) {
		this.dialog = dialog;
		ApplicationManager appManager = ApplicationManager.getInstance(dialog.getActivity());
		this.inflater = dialog.getActivity().getLayoutInflater();
		// Copies the list returned by getApps(0), so the sort below works on this adapter's own
		// list.
		this.apps = new ArrayList(appManager.getApps(0));
		
		Collections.sort(apps, new Comparator() {
			@Override
			public int compare(Object obj0, Object obj1) {
				AppEntry app0 = (AppEntry)obj0;
				AppEntry app1 = (AppEntry)obj1;
				return app0.getLabel().compareTo(app1.getLabel());
			}
		});
	}
	
	@Override
	public final int getCount() {
		return apps.size();
	}
	
	@Override
	public final Object getItem(int position) {
		return appAt(position);
	}

	@Override
	public final long getItemId(int position) {
		return ((AppEntry)apps.get(position)).getUid();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView != null) {
			view = convertView;
		} else {
			view = inflater.inflate(R.layout.v2_dialog_traffic_generator_app_details_item, parent, false);
			AppItemHolder holder = new AppItemHolder(this);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			view.setTag(holder);
		}

		AppItemHolder holder = (AppItemHolder) view.getTag();
		AppEntry entry = appAt(position);
		holder.name.setText(entry.getLabel());
		holder.icon.setImageDrawable(dialog.iconCache.getIcon(entry.getUid()));
		return view;
	}
}
