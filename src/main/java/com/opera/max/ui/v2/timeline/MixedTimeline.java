/*
 * Shows all host traffic as a timeline with one group per calendar day, counting back from the
 * start of the given period. Each group's row is inflated according to its load state, carries a
 * swipeable summary card and a date label, and each timeline item can get a click listener that
 * opens the screen for its kind. When the shown period is still running, showing, setting data or
 * refreshing first asks the rate prompt manager for the next prompt, and a changed prompt is
 * stored and its display logged.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.AppDetailsActivity;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.AppsControlActivity;
import com.opera.max.ui.v2.FirstRunActivity;
import com.opera.max.ui.v2.VisibilityAction;
import com.opera.max.ui.v2.cards.SummaryCard;
import com.opera.max.ui.v2.cards.SummaryCardController;
import com.opera.max.util.AnalyticsEvent;
import com.opera.max.util.ByteFormatter;
import com.opera.max.util.TimeRange;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.PendingEvents;
import com.opera.max.web.RangeEntry;
import com.opera.max.web.Scheduler;
import com.opera.max.web.TimeoutCallback;
import com.opera.max.web.TrafficCounter;
import com.opera.max.web.TrafficSelector;
import com.opera.max.web.WebTrafficManager;

import java.util.List;
import java.util.Map;

public class MixedTimeline extends TimelineBase {

	/**
	 * Receives tab switches from the turbo and savings-state items; may stay null, in which case
	 * those clicks do nothing.
	 */
	PageTabListener tabController;
	/**
	 * The prompt last taken from the rate prompt manager; null when none is pending.
	 */
	PromptInfo currentState;
	PromptInfo previousState;
	PromptInfo pendingState;

	private String todayLabel;
	private String yesterdayLabel;

	public MixedTimeline(Context context) {
		super(context);
		initListeners(context);
	}

	public MixedTimeline(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListeners(context);
	}

	public MixedTimeline(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initListeners(context);
	}

	private void initListeners(Context context) {
		todayLabel = context.getString(R.string.v2_label_today);
		yesterdayLabel = context.getString(R.string.v2_label_yesterday);
	}

	private static boolean isInFuture(TimeRange period) {
		// A null period counts as still running; otherwise true until the current time reaches the
		// period's end.
		return period == null || TimeRange.now() < period.getEnd();
	}

	private boolean releaseGroups() {
		boolean stateChanged;
		PromptInfo info = RatePromptManager.getInstance(getContext()).nextPrompt();
		// Prompts match when both are null, or both are present with equal type and value. For
		// example, a stored prompt followed by none counts as a change: currentState becomes null
		// and nothing is logged.
		stateChanged = !(currentState == null && info == null) &&
				!(currentState != null && info != null && currentState.type == info.type && currentState.value == info.value);

		if (stateChanged) {
			currentState = info;
			if (currentState != null) {
				PromptType type = currentState.type;
				if (type.isShare()) {
					UsageEventLogger.logShareCardDisplayed();
				} else if (type.isRateUs()) {
					UsageEventLogger.logRateUsCardDisplayed();
				}
			}
		}
		return stateChanged;
	}

	@Override
	protected final OnClickListener createItemClickListener(TimelineItem item, TimeRange group) {
		// Stays null for a missing item, special uids, unhandled state modes and any other item
		// kind, leaving those items without a click action.
		OnClickListener listener = null;

		if (item != null) {

			if (item.isAppUsage()) {
				final int position = ((AppTimelineItem) item).getPosition();
				if (ApplicationManager.isSpecialUid(position)) {
					// No click listener here.
					PlaceholderSegment.isPlaceholder(position);
				} else {
					// Without a group range the details screen is opened with a start of 0.
					final long start = (group != null)? group.getStart() : 0L;
					listener = new OnClickListener() {
						@Override
						public final void onClick(View v) {
							AppDetailsActivity.start(getContext(), position, start, true);
						}
					};
				}
			} else if (item.isStateChange()) {
				StateChangeSegment segment = (StateChangeSegment) item;
				switch (segment.getMode()) {
				case ROAMING:
					listener = new OnClickListener() {
						@Override
						public final void onClick(View v) {
							AppsControlActivity.start(getContext());
						}
					};
					break;
				case TURBO:
					listener = new OnClickListener() {
						@Override
						public final void onClick(View v) {
							if (tabController != null) {
								tabController.onTabSelected(PageTab.PAGE_TAB_CHARGE_UP);
							}
						}
					};
					break;
				}
			} else if (item.isSavingsStateChange()) {
				listener = new OnClickListener() {
					@Override
					public final void onClick(View v) {
						if (tabController != null) {
							tabController.onTabSelected(PageTab.PAGE_TAB_CHARGE_UP);
						}
					}
				};
			} else if (item.isSavingsMilestone()) {
				final SavingsMilestoneSegment milestone = (SavingsMilestoneSegment) item;
				switch (milestone.getPrompt()) {
				case RATE_US:
					listener = new OnClickListener() {
						@Override
						public final void onClick(View v) {
							TimelineItemRateUs.openRatingPage(v.getContext());
						}
					};
					break;
				default:
					assert milestone.getPrompt().isShare();
					listener = new OnClickListener() {
						@Override
						public final void onClick(View v) {
							TimelineItemShare.shareSavings(v.getContext(), milestone.getValue());
						}
					};
					break;
				}
			} else if (item.isAppInstallation() && ((InstallationItem) item).isInstallation()) {
				listener = new OnClickListener() {

					@Override
					public final void onClick(View v) {
						FirstRunActivity.start(getContext());
					}
				};
			} else if (item.isAvgSavings()) {
				listener = new OnClickListener() {

					@Override
					public final void onClick(View v) {
						FirstRunActivity.startIntro(getContext(), true);
					}
				};
			}
		}
		return listener;
	}

	@Override
	protected final View createChildView(LayoutInflater inflater, View view, ViewGroup container, int position, TimelineLoader baseGroup) {
		MixedGroup group = (MixedGroup) baseGroup;
		LoadState loadState = baseGroup.getStatus();
		TimeRange groupRange = baseGroup.getPeriod();

		// A recycled view is reused as is; a layout is inflated only when none is passed in,
		// picked by the group's load state.
		if (view == null) {
			switch (loadState) {
			case FETCHING:
				view = inflater.inflate(R.layout.v2_timeline_mixed_group_fetching, container, false);
				break;
			case HAS_DATA:

				view = inflater.inflate(R.layout.v2_timeline_mixed_group_header, container, false);
				SummaryCard card = (SummaryCard) view.findViewById(R.id.v2_card_summary);

				int resourceIds[] = new int[] { R.layout.v2_summary_view_usage,
						R.layout.v2_summary_view_time_savings,
						R.layout.v2_summary_view_top_savings };

				String dailyClickAnalyticEventName = AnalyticsEvent.DAILY_SUMMARY_CARD_CLICKED.name();
				String dailySwipeAnalyticsEventName = AnalyticsEvent.DAILY_SUMMARY_CARD_SWIPED.name();

				card.setup(resourceIds, group.cardsHelper, dailyClickAnalyticEventName, dailySwipeAnalyticsEventName);
				break;
			case HAS_BACKGROUND_DATA_ONLY:
				view = inflater.inflate(R.layout.v2_timeline_mixed_group_background_data_only, container, false);
				break;
			default:
				view = inflater.inflate(R.layout.v2_timeline_mixed_group_no_data, container, false);
				break;
			}
		}

		if (loadState == LoadState.HAS_DATA) {
			SummaryCard card = (SummaryCard) view.findViewById(R.id.v2_card_summary);
			// The recycled card may still belong to another group's controller, so that link is
			// cleared first; otherwise two groups would drive the same card.
			for (TimelineLoader existing : groups) {
				SummaryCardController controller = ((MixedGroup) existing).cardsHelper;
				if (controller.card == card) {
					controller.card = null;
				}
			}

			group.cardsHelper.setCard(card);
			card.restoreState(group.cardsStore);
			card.setListener(group);
		}

		if (loadState == LoadState.HAS_DATA
				|| loadState == LoadState.EMPTY
				|| loadState == LoadState.HAS_BACKGROUND_DATA_ONLY) {
			String dateLabel;
			// Today and yesterday get fixed labels; older days show month and day without the
			// year.
			if (TimeRange.isToday(groupRange.getStart())) {
				dateLabel = todayLabel;
			} else if (TimeRange.isYesterday(groupRange.getStart())) {
				dateLabel = yesterdayLabel;
			} else {
				dateLabel = DateUtils.formatDateTime(getContext(), groupRange.getStart(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
			}
			((TextView) view.findViewById(R.id.v2_timeline_date)).setText(dateLabel);

			View debugFooter = view.findViewById(R.id.v2_timeline_mixed_group_date);
			if (debugFooter != null) {
				// The element is optional in the layouts, so it is looked up and hidden only for
				// the first group.
				debugFooter.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
			}
		}

		return view;
	}

	@Override
	protected final TimelineLoader createGroup() {
		return new MixedGroup(this);
	}

	@Override
	protected final TimelineGroup buildSummary(List timelineItems, Map statsMap) {
		// Get total stats.
		TrafficCounter total = TrafficCounter.empty();
		SparseArray<TrafficCounter> appStats = new SparseArray<TrafficCounter>();
		// Sums every range entry into the total and per uid; the first entry for a uid is stored
		// directly and later ones of that uid are added to it.
		for (List<RangeEntry> list : (Iterable<List<RangeEntry>>) statsMap.values()) {
			for (RangeEntry entry : list) {
				total.addCounter(entry.filter);
				TrafficCounter uidStats = appStats.get(entry.filter.getUid());
				if (uidStats == null) {
					appStats.append(entry.filter.getUid(), entry.filter);
				} else {
					uidStats.addCounter(entry.filter);
				}
			}
		}

		long excess  = 0;
		int usageCount = 0;
		TrafficCounter appUsage = TrafficCounter.empty();
		for (TimelineItem baseItem : (Iterable<TimelineItem>)timelineItems) {
			// Only stacked and standalone app segments count toward the usage count, app usage and
			// excess.
			if (baseItem.getType() == SegmentType.APP_STACKED || baseItem.getType() == SegmentType.APP_STANDALONE) {
				usageCount++;
				AppTimelineItem item = (AppTimelineItem) baseItem;
				TrafficCounter usage = item.getSettings();
				appUsage.addCounter(usage);

				// Adds the part of the segment's excess sent bytes lost to rounding, so excess
				// holds the total rounding remainder over all segments.
				if (ByteFormatter.roundedExcess(usage) != usage.getExcessSent()) {
					excess += usage.getExcessSent() - ByteFormatter.roundedExcess(usage);
				}

				// Subtract this segment's usage from the app's remaining total.
				TrafficCounter uidStats = appStats.get(item.getPosition());
				if (uidStats != null) {
					// Each value is clamped at 0; for example 300 received left for the uid minus
					// a 500 received segment gives 0, not -200. A uid whose counter becomes empty
					// is dropped from the map.
					long received = uidStats.getReceived() - usage.getReceived();
					long sent = uidStats.getSent() - usage.getSent();
					long overhead = uidStats.getOverhead() - usage.getOverhead();

					if (received < 0) {
						received = 0;
					}
					if (sent < 0) {
						sent = 0;
					}
					if (overhead < 0) {
						overhead = 0;
					}

					uidStats.set(received, sent, overhead);

					if (uidStats.isEmpty()) {
						appStats.remove(item.getPosition());
					}
				}
			}
		}

		// Usage of the total that is not covered by app segments.
		long received = total.getReceived() - appUsage.getReceived();
		long sent = total.getSent() - appUsage.getSent();
		long overhead = total.getOverhead() - appUsage.getOverhead();
		if (received < 0) {
			received = 0;
		}
		if (sent < 0) {
			sent = 0;
		}
		if (overhead < 0) {
			overhead = 0;
		}
		TrafficCounter legacyTotal = new TrafficCounter(received, sent, overhead);

		// appStats now holds only each uid's usage not shown by its segments.
		return new TimelineGroup(total, legacyTotal, excess, usageCount, appStats);
	}

	@Override
	protected final TimeRange createGroupData(TimeRange baseData, int position) {
		assert(baseData != null);

		TimeRange groupData = null;
		if (baseData != null) {
			// Position n gives the day that starts n days before the start day of the base period,
			// spanning a fixed 86,400,000 ms (24 h).
			long day = TimeRange.addDays(TimeRange.startOfDay(baseData.getStart()), -position);
			TimeRange dayRange = new TimeRange(day, 86400000L);

			// The first day is always included; earlier days only while they reach the timeline origin.
			long timelineOrigin = getTimelineOrigin();
			// With no positive origin only position 0 or less yields a day. Otherwise a day is
			// kept while its end reaches the origin: with the origin at noon three days back,
			// position 3 ends at the following midnight and is kept, while position 4 ends before
			// noon and gets null.
			if (position <= 0 || timelineOrigin > 0 && dayRange.getEnd() >= timelineOrigin) {
				groupData = dayRange;
			}
		}

		return groupData;
	}

	@Override
	protected final PendingEvents createFormat(TimeRange period, Scheduler predicate) {
		// Selects traffic by hosts, not by one uid, over the default carrier types.
		TrafficSelector selector = TrafficSelector.forHosts(AppSettings.getInstance(getContext()).getDefaultCarrierTypes());
		WebTrafficManager manager = WebTrafficManager.getOrCreate(getContext());

		return manager.requestTotalUsage(period, selector, predicate);
	}

	@Override
	public final void onVisibilityChanged(VisibilityAction action) {
		if (action == VisibilityAction.SHOW && isInFuture(dataSet)) {
			// Pick up a new prompt for the current period.
			if (releaseGroups()) {
				// The flag is set before the base class handles the show, so the groups are
				// redrawn with the new prompt.
				refreshPending = true;
			}
		}

		super.onVisibilityChanged(action);
	}

	@Override
	public final void setData(TimeRange period, TimeoutCallback callback) {
		// Only while visible and for a period that is still running; whether the prompt changed is
		// not used here.
		if (visible && isInFuture(period)) {
			// Pick up a new prompt for the current period.
			releaseGroups();
		}

		super.setData(period, callback);
	}

	@Override
	public final void requestRefresh() {
		// Same prompt check as setData, on the period currently shown, before the base refresh
		// runs.
		if (visible && isInFuture(dataSet)) {
			// Pick up a new prompt for the current period.
			releaseGroups();
		}

		super.requestRefresh();
	}

	@Override
	protected TimelinePeriod getFormat() {
		return TimelinePeriod.DAILY;
	}

	public void setTabController(PageTabListener listener) {
		this.tabController = listener;
	}
}
