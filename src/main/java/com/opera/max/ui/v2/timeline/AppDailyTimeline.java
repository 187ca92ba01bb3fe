/*
 * Shows one app's traffic as a timeline with a single group, rendered entirely by one app details
 * card. The card is inflated in onFinishInflate, so it must exist before setData, setAppId or
 * visibility changes reach it. No usage is requested until setAppId stores an app; each change of
 * app rebuilds the icon cache, retargets the card and refreshes the groups. Subclasses change the
 * period type through getFormat, which also chooses the card's summary layouts and analytics
 * names.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.R;
import com.opera.max.ui.v2.AppDetailsCard2;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.VisibilityAction;
import com.opera.max.ui.v2.cards.SavingsFormatListener;
import com.opera.max.util.AnalyticsEvent;
import com.opera.max.util.DisplayMode;
import com.opera.max.util.TimeRange;
import com.opera.max.web.PendingEvents;
import com.opera.max.web.Scheduler;
import com.opera.max.web.TimeoutCallback;
import com.opera.max.web.TrafficSelector;
import com.opera.max.web.WebTrafficManager;

public class AppDailyTimeline extends TimelineBase {

	/**
	 * The one card returned for every child position; set in onFinishInflate and null before then.
	 */
	protected AppDetailsCard2 detailsCard;
	// -3 means that no app has been set yet.
	private int appId = -3;

	public AppDailyTimeline(Context context) {
		super(context);
	}

	public AppDailyTimeline(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppDailyTimeline(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected final View createChildView(LayoutInflater inflater, View recycle, ViewGroup container, int pos, TimelineLoader item) {
		// The same card instance is returned whatever the position, state or recycled view.
		return detailsCard;
	}

	@Override
	protected TimelineLoader createGroup() {
		return new AppDailyTimelineLoader(this);
	}

	@Override
	protected final TimeRange createGroupData(TimeRange baseData, int position) {
		// Only position 0 gets a range, so the timeline holds exactly one group covering the whole
		// given period.
		return (position == 0) ? baseData : null;
	}

	@Override
	protected final PendingEvents createFormat(TimeRange period, Scheduler predicate) {
		// Stays null while no app has been set, so no usage request is made before setAppId.
		PendingEvents pe = null;

		if (appId != -3) {
			TrafficSelector selector = TrafficSelector.forUid(appId, AppSettings.getInstance(getContext()).getDefaultCarrierTypes());
			WebTrafficManager trafficManager = WebTrafficManager.getOrCreate(getContext());

			pe = trafficManager.requestTotalUsage(period, selector, predicate);
		}

		return pe;
	}

	@Override
	public final void onVisibilityChanged(VisibilityAction action) {
		super.onVisibilityChanged(action);
		detailsCard.handleVisibility(action);
	}

	@Override
	public final void setData(TimeRange period, TimeoutCallback callback) {
		detailsCard.bind(period, callback);
		// The card gets the caller's timeout callback and the base class gets none, so the
		// callback is only driven through the card.
		super.setData(period, null);
	}

	@Override
	protected TimelinePeriod getFormat() {
		return TimelinePeriod.DAILY;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		detailsCard = (AppDetailsCard2) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.v2_card_app_details2, this, false);

		// getFormat is virtual, so a subclass returning a non-daily period gets the calendar
		// savings layout and the monthly analytics names here.
		int[] resourceIds = new int[]{
				R.layout.v2_summary_view_usage,
				(getFormat().isDaily()) ? R.layout.v2_summary_view_time_savings
						: R.layout.v2_summary_view_calendar_savings};

		detailsCard.updateSummary(resourceIds,
				(getFormat().isDaily() ? AnalyticsEvent.APPLICATION_DETAILS_DAILY_SUMMARY_CARD_CLICKED.name()
						: AnalyticsEvent.APPLICATION_DETAILS_MONTHLY_SUMMARY_CARD_CLICKED.name()),
				(getFormat().isDaily() ? AnalyticsEvent.APPLICATION_DETAILS_DAILY_SUMMARY_CARD_SWIPED.name()
						: AnalyticsEvent.APPLICATION_DETAILS_MONTHLY_SUMMARY_CARD_SWIPED.name()));

		detailsCard.setSummaryCardListener(new SavingsFormatListener() {
			@Override
			public final void onSavingsFormatChanged(DisplayMode displayMode) {
				// Only a single group is expected here.
				assert groups.size() == 1;

				// A change of savings format on the card switches the display unit of every loaded
				// group.
				for (TimelineLoader group : groups) group.setUnit(displayMode);
			}
		});
	}

	public void setAppId(int appId) {
		// Setting the same app again does nothing, so the icon cache and groups are only rebuilt
		// on a real change.
		if (this.appId != appId) {
			this.appId = appId;
			iconsCache.createAppIconCache(getContext());
			detailsCard.setAppId(appId);
			refreshGroups();
		}
	}
}
