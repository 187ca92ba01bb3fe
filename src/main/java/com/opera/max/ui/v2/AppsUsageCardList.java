/*
 * A ListView that renders the app usage rows built by AppsUsageCard through an AppsUsageAdapter,
 * with an icon cache holder and display resources loaded at construction. updateItems() resizes
 * the icon cache to the row count, records the size unit, and either updates the existing adapter
 * or creates one. clearAdapter() drops the adapter so the next update starts fresh.
 * getArrayAdapter() reaches the adapter through the wrapper ListView puts around it once header or
 * footer views are added.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.opera.max.R;
import com.opera.max.util.DisplayMode;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppIconCacheHolder;
import com.opera.max.web.TrafficSample;

import java.util.List;

public class AppsUsageCardList extends ListView {
	final AppIconCacheHolder iconsCache = new AppIconCacheHolder(16);
	DisplayMode sizeUnit = DisplayMode.BYTES;
	int[] stripColors;
	String othersLabel;
	int bytesSuffixWidth;

	static final AppNameComparator nameComparator = new AppNameComparator((byte) 0);

	public AppsUsageCardList(Context context) {
		super(context);
		initResources(context);
	}

	public AppsUsageCardList(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}

	public AppsUsageCardList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources(context);
	}

	private void initResources(Context context) {
		// Three colors in a fixed order: used, free, empty strip.
		stripColors = new int[] {
				context.getResources().getColor(R.color.v2_card_apps_usage_used),
				context.getResources().getColor(R.color.v2_card_apps_usage_free),
				context.getResources().getColor(R.color.v2_card_apps_usage_item_strip_empty) };

		othersLabel = context.getResources().getString(R.string.v2_label_app_name_others);

		bytesSuffixWidth = context.getResources()
				.getDimensionPixelSize(R.dimen.v2_size_card_apps_usage_bytes_suffix);
	}

	public final void clearAdapter() {
		setAdapter(null);
	}

	public final void onLifecycleEvent(VisibilityAction event) {
		switch (event) {
		case REMOVE:
			iconsCache.releaseAppIconCache();
			break;
		default:
			break;
		}
	}

	/**
	 * isTabular receives AppsUsageCard's showAllApps flag.
	 */
	public final void updateItems(List<TrafficSample> items, boolean isTabular, boolean needsRefresh, boolean forceRefresh,
								  DisplayMode sizeUnit) {

		int maxIcons = items.size();
		// The icon cache grows or shrinks to one slot per row.
		iconsCache.createAppIconCache(getContext()).resize(maxIcons);

		this.sizeUnit = sizeUnit;
		if (getArrayAdapter() != null) {
			getArrayAdapter().updateItems(items, isTabular, needsRefresh);
		} else {
			setAdapter(new AppsUsageAdapter(this, getContext(), items, isTabular));
		}

		// Scroll bars are woken only for forced refreshes.
		if (forceRefresh) {
			awakenScrollBars();
		}
	}

	public AppsUsageAdapter getArrayAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter == null) {
			return null;
		} else if (adapter instanceof AppsUsageAdapter) {
			return (AppsUsageAdapter) adapter;
		} else {
			// Any non-null adapter that is not an AppsUsageAdapter is taken to be a wrapper
			// holding one, as ListView creates when header or footer views are present.
			return (AppsUsageAdapter) ((WrapperListAdapter) adapter).getWrappedAdapter();
		}
	}

	public void setIconsCache(AppIconCache iconsCache) {
		this.iconsCache.setAppIconCache(iconsCache);
	}
}
