/*
 * Shows a month of usage for one app on a timeline and reports its lifecycle and range changes to
 * the hosting activity. bindTimeline gives a live range DataRefreshListener as the timeline's
 * timeout callback, and for any other range it registers TimeChangeListener with TimeManager;
 * either listener may switch the fragment to the current month through setUsage.
 * TimelineEventListener routes timeline updates to updateVisibility, which toggles the empty
 * prompt.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.AppMonthlyTimeline;
import com.opera.max.ui.v2.timeline.TimelineBase;
import com.opera.max.util.TimeRange;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.IndexedTask;
import com.opera.max.web.TimeManager;
import com.opera.max.web.TimeoutCallback;

public class AppMonthlyFragment extends Fragment {
	TimeRange usage;
	private TimelineBase timeline;
	private View emptyPrompt;
	/**
	 * Whether the empty prompt is shown; kept so updateVisibility only touches the view when the
	 * state flips.
	 */
	private boolean visible = true;
	private AppIconCache iconsCache;
	/**
	 * -3 means no app chosen yet; applyAppId skips pushing it to the timeline.
	 */
	private int appId = -3;
	private AppMonthlyHost host;

	// Listeners
	private final TimeoutCallback dataRefreshListener = new DataRefreshListener(this);

	private IndexedTask timeChangeListener = new TimeChangeListener(this);

	private void refresh() {
		if (host != null) {
			host.onAppChanged(usage.getStart());
		}
		bindTimeline();
	}
	
	private void setTimelineState(VisibilityAction visibilityAction) {
		View v = getView();
		assert(v != null);
		if (v != null) {
			TimelineBase timeline = (TimelineBase) v
					.findViewById(R.id.v2_card_app_monthly_timeline);
			assert(timeline != null);

			if (timeline != null) {
				timeline.onVisibilityChanged(visibilityAction);
			}
		}
	}

	private void bindTimeline() {
		boolean isLive = usage.isCurrent();

		// Removing first means a range that turned live drops the time listener, while a past
		// range is registered again on every bind.
		TimeManager.getInstance().removeListener(timeChangeListener);
		if (!isLive) {
			TimeManager.getInstance().addListener(timeChangeListener);
		}

		if (timeline != null) {
			timeline.setData(usage, isLive ? dataRefreshListener : null);

			updateVisibility();
		}
	}

	private void applyAppId() {
		// Requires timeline to be set; setAppId defers this until onCreateView when there is no
		// view yet.
		if (appId != -3) {
			((AppMonthlyTimeline)timeline).setAppId(appId);
		}
	}

	final void updateVisibility() {
		boolean empty = timeline.isEmpty();
		if (empty != visible) {
			visible = empty;
			emptyPrompt.setVisibility(empty ? View.VISIBLE : View.GONE);
		}
	}

	public final void setAppId(int appId) {
		if (this.appId != appId) {
			this.appId = appId;
			if (timeline != null) {
				applyAppId();
			}
		}
	}

	public final void setUsage(TimeRange timeRange) {
		usage = timeRange;
		refresh();
	}

	public final void setIconsCache(AppIconCache cache) {
		iconsCache = cache;
		if (timeline != null) {
			timeline.setIconsCache(cache);
		}
	}

	public final void updateUsage(TimeRange value) {
		usage = value;
		bindTimeline();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A failed cast leaves host null, which every host call in this class checks for.
		try {
			host = (AppMonthlyHost) activity;
		} catch (ClassCastException e) {
			assert(false);
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (host != null) {
			host.onFragmentCreated(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.v2_fragment_app_monthly,
				container, false);

		emptyPrompt = view.findViewById(R.id.v2_timeline_empty_prompt);
		// Reset to match the freshly inflated prompt, so the first updateVisibility compares
		// against the new view.
		visible = true;
		timeline = (TimelineBase) view
				.findViewById(R.id.v2_card_app_monthly_timeline);
		timeline.setListener(new TimelineEventListener(this));
		timeline.setIconsCache(iconsCache);

		applyAppId();

		// With no range restored or preset, default to the current month; setUsage already calls
		// refresh.
		if (usage == null) {
			setUsage(TimeRange.currentMonth());
		} else {
			refresh();
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (host != null) {
			host.onFragmentDestroyed(this);
		}
	}

	@Override
	public void onDestroyView() {
		// TimeManager and timeline update events stop reaching this fragment before the view goes.
		TimeManager.getInstance().removeListener(timeChangeListener);

		if (timeline != null) {
			timeline.setListener(null);
		}

		// setTimelineState looks the timeline up through getView, so it runs before
		// super.onDestroyView.
		setTimelineState(VisibilityAction.REMOVE);

		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		setTimelineState(VisibilityAction.HIDE);
	}

	@Override
	public void onResume() {
		super.onResume();
		setTimelineState(VisibilityAction.SHOW);
	}
}
