/*
 * Shows per-app traffic for a chosen time range in a list, with a summary card and a sort menu in
 * the list header and a status line in the footer. bind() opens a usage query and a history query
 * through WebTrafficManager. Both report to usageListener, which calls updateUsage() to pull the
 * samples, fold untracked uids into one entry, sort, optionally collapse the small tail, and push
 * the result to AppsUsageCardList. Menu picks, wifi-setting changes and the app-manager and state
 * watchers all go through requestRefresh() or bind(). onFinishInflate() must run before bind(),
 * and bind() before onLifecycleEvent(), since each uses views or queries the earlier one creates.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.cards.SavingsFormatListener;
import com.opera.max.ui.v2.cards.SummaryCard;
import com.opera.max.ui.v2.cards.SummaryCardController;
import com.opera.max.util.AnalyticsEvent;
import com.opera.max.util.DisplayMode;
import com.opera.max.util.TimeRange;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.Scheduler;
import com.opera.max.web.TimeoutCallback;
import com.opera.max.web.TrafficSample;
import com.opera.max.web.TrafficSelector;
import com.opera.max.web.TrafficTask;
import com.opera.max.web.UidSetBuffer;
import com.opera.max.web.UidTrafficStore;
import com.opera.max.web.WebTrafficManager;
import com.opera.max.web.ManagerListener;
import com.opera.max.web.ManagerValueWatcher;

import java.util.Collections;
import java.util.List;

public class AppsUsageCard extends LinearLayout {
	/**
	 * Serves both queries created in bind(); updateUsage() checks each one for pending data on its
	 * own.
	 */
	private final Scheduler usageListener = new Scheduler() {
		@Override
		public final void onTask(TrafficTask task) {
			updateUsage();
		}
	};

	private ManagerListener appListener;
	private ManagerValueWatcher stateListener;

	/**
	 * Rebinds with the stored range and callback when the wifi-traffic option flips, so both
	 * queries are rebuilt with the current getDefaultCarrierTypes() selector; the null check skips
	 * this before the first bind() and after REMOVE.
	 */
	private final NoOpSettingListener wifiListener = new NoOpSettingListener() {
		@Override
		public final void onOptionChanged(SettingKey key, boolean value) {
			if (key == SettingKey.SHOW_WIFI_TRAFFIC && usageQuery != null) {
				bind(subscription, sourceFilter);
			}
		}
	};

	private TextView statusLabel;
	private CardState state;

	AppsUsageCardList usageList;
	PopupMenu sortMenu;
	TextView sortModeLabel;
	SummaryCard summaryCard;
	SummaryCardController summaryAdapter;
	UidTrafficStore usageQuery;
	private UidSetBuffer dailyQuery;
	SortOrder sortMode = SortOrder.BY_USED;
	/**
	 * Starts true and is only ever cleared (by a sort pick, by turning on show-all-apps, or by
	 * clicking the uid -3 entry), so tail collapsing in updateUsage() happens only until the first
	 * such action.
	 */
	boolean resortPending = true;
	boolean showAllApps = false;
	private boolean shown;
	/**
	 * This and needsSummaryRefresh make updateUsage() redraw even when the query reports nothing
	 * pending; each is cleared once its part is redrawn.
	 */
	private boolean needsRefresh;
	private boolean needsSummaryRefresh;
	/**
	 * Set by bind(), SHOW and menu actions, passed through to the list, and cleared after every
	 * list update.
	 */
	boolean forceRefresh;
	DisplayMode sizeUnit = DisplayMode.BYTES;
	TimeRange subscription;
	TimeoutCallback sourceFilter;

	public AppsUsageCard(Context context) {
		super(context);
		init();
	}

	public AppsUsageCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AppsUsageCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		UsageEventLogger.logApplicationsListUsageModeChanged(sortMode.name());

		// Not subscribed here; the show-all-apps menu item subscribes and unsubscribes it, and
		// REMOVE unsubscribes it only while showAllApps is set.
		appListener = new ManagerListener(getContext()) {
			@Override
			public void onManagerUpdated(ApplicationManager manager) {
				requestRefresh();
			}
		};

		// Subscribed at the end of onFinishInflate(); onChanged uses summaryCard, which exists
		// only after inflation.
		stateListener = new ManagerValueWatcher(getContext()) {
			@Override
			public void onChanged() {
				requestRefresh();
				summaryCard.bindData(summaryAdapter);
			}
		};
	}

	/**
	 * Marks both list and summary dirty, then redraws at once if data is ready.
	 */
	final void requestRefresh() {
		needsRefresh = true;
		needsSummaryRefresh = true;
		updateUsage();
	}

	final void updateUsage() {
		// Runs only after bind() has created the query, once it is ready, and only if it has new
		// data or a refresh was requested.
		if (usageQuery != null && usageQuery.isReady() && (usageQuery.isPending() || needsRefresh)) {
			List<TrafficSample> apps = usageQuery.detach();
			// Decided before untracked uids are removed, so a list made only of untracked apps
			// still shows DISPLAY_USAGE rather than the no-data label.
			setState(showAllApps || !apps.isEmpty() ? CardState.DISPLAY_USAGE : CardState.NO_DATA_USAGE);

			// The counters of every untracked uid pile into this one entry with uid -4; clicks on
			// uid -4 are ignored in onItemClick.
			TrafficSample unaccounted = new TrafficSample(-4, 0, 0, 0);

			for (int i = 0; i < apps.size(); i++) {
				TrafficSample app = apps.get(i);
				if (!ApplicationManager.getInstance(getContext()).isTrackedUid(app.getUid())) {
					unaccounted.addCounter(app);
					// Stepping i back keeps the element that shifted into slot i from being
					// skipped.
					apps.remove(i--);
				}
			}

			// Sorting happens before the unaccounted entry is appended, so that entry, when added,
			// ends up last.
			Collections.sort(apps, new AppUsageComparator(this, (byte) 0));

			final float CUT_OFF_THRESHOLD = 0.9f;
			final float CUT_OFF_MIN_SIZE = 4;
			// The tail is collapsed only for the two byte-based sort modes and only while
			// resortPending holds.
			if (resortPending && resortPending && (sortMode == SortOrder.BY_FREE || sortMode == SortOrder.BY_USED)) {
				boolean sortedByUsed = sortMode == SortOrder.BY_USED;
				long totalBytes = 0;
				for (TrafficSample app : apps) {
					totalBytes += sortedByUsed ? app.getReceivedWithOverhead() : app.getExcessSent();
				}

				// Keeps the apps that together reach 90% of the metric (received with overhead for
				// BY_USED, excess sent for BY_FREE) and merges the rest if at least four remain.
				// Example: values 50,20,10,8,5,3,2,1,1,0 give a total of 100 and a threshold of
				// 90; the running sum first reaches 93 at the fifth app, five apps remain, so they
				// become one MoreAppsUsage entry and the list ends with six rows.
				long threshold = (long) (totalBytes * CUT_OFF_THRESHOLD);
				long currentTotal = 0;
				int index = 0;
				for (TrafficSample app : apps) {
					currentTotal += sortedByUsed ? app.getReceivedWithOverhead() : app.getExcessSent();
					// The index < size test keeps a match on the last app from merging nothing;
					// with fewer than four leftovers the list stays whole, but the loop still
					// stops.
					if (++index < apps.size() && currentTotal >= threshold) {
						if (apps.size() - index >= CUT_OFF_MIN_SIZE) {
							MoreAppsUsage remaining = new MoreAppsUsage();
							while (index < apps.size()) {
								TrafficSample appCurr = apps.get(index);
								remaining.add(appCurr.getReceived(), appCurr.getSent(), appCurr.getOverhead());
								// Removing at the same index walks the tail, because later items
								// shift down.
								apps.remove(index);
							}
							apps.add(remaining);
						}
						break;
					}
				}
			}

			if (!unaccounted.isEmpty()) {
				// The unaccounted entry is not appended when the list already ends with a uid -3
				// entry.
				if (apps.isEmpty() || apps.get(apps.size() - 1).getUid() != -3) {
					apps.add(unaccounted);
				}
			}

			usageList.updateItems(apps, showAllApps, needsRefresh, forceRefresh, sizeUnit);
			forceRefresh = false;
			needsRefresh = false;
		}

		if (dailyQuery != null && dailyQuery.isReady() && (dailyQuery.isPending() || needsSummaryRefresh)) {
			// The history value is multiplied by the milliseconds in a day, e.g. 3 becomes
			// 259200000.
			summaryAdapter.setTimeMillis(dailyQuery.detach() * 86400000L);
			needsSummaryRefresh = false;
		}
	}

	/**
	 * Only a real state change touches the footer label; statusLabel is set in onFinishInflate().
	 */
	private void setState(CardState newState) {
		if (state != newState) {
			state = newState;
			switch (state) {
			case FETCHING_DATA:
				statusLabel.setVisibility(View.VISIBLE);
				statusLabel.setText(R.string.v2_card_apps_usage_label_fetching_data);
				break;
			case NO_DATA_USAGE:
				statusLabel.setVisibility(View.VISIBLE);
				statusLabel.setText(R.string.v2_card_apps_usage_label_no_data_used);
				break;
			case DISPLAY_USAGE:
				statusLabel.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Passes the event to the list first (REMOVE releases its icon cache), then toggles or
	 * disposes the queries; the queries must exist, so bind() has to have run.
	 */
	public final void onLifecycleEvent(VisibilityAction event) {
		usageList.onLifecycleEvent(event);

		switch (event) {
		case SHOW:
			shown = true;
			usageQuery.setActive(true);
			dailyQuery.setActive(true);
			summaryAdapter.setVisible(true);
			forceRefresh = true;
			updateUsage();
			break;
		case HIDE:
			shown = false;
			usageQuery.setActive(false);
			dailyQuery.setActive(false);
			summaryAdapter.setVisible(false);
			break;
		case REMOVE:
			// After REMOVE both queries are null, so later usageListener or wifiListener calls do
			// no work.
			AppSettings.getInstance(getContext()).removeListener(wifiListener);
			if (showAllApps) {
				appListener.unsubscribe();
			}
			stateListener.unsubscribe();
			usageQuery.dispose();
			dailyQuery.dispose();
			summaryAdapter.detach();
			usageQuery = null;
			dailyQuery = null;
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces both queries: the old ones are disposed, the adapter is dropped so the next update
	 * builds a new one, and summaryAdapter.timeMillis is reset to -1 until the history query
	 * delivers.
	 */
	public final void bind(TimeRange timeRange, TimeoutCallback hours) {
		subscription = timeRange;
		sourceFilter = hours;
		summaryAdapter.bind(timeRange, null);
		summaryAdapter.timeMillis = -1;

		if (usageQuery != null) {
			usageQuery.dispose();
			usageQuery = null;
		}

		if (dailyQuery != null) {
			dailyQuery.dispose();
			dailyQuery = null;
		}

		usageList.clearAdapter();

		TrafficSelector defaultSelector = TrafficSelector
				.forHosts(AppSettings.getInstance(getContext()).getDefaultCarrierTypes());

		usageQuery = WebTrafficManager.getOrCreate(getContext())
				.requestUsage(timeRange, defaultSelector, usageListener);
		usageQuery.setTask(hours);

		dailyQuery = WebTrafficManager.getOrCreate(getContext())
				.requestHistory(timeRange, defaultSelector, usageListener);

		// A hidden card keeps its new queries inactive; the next SHOW activates them and redraws.
		if (shown) {
			usageQuery.setActive(true);
			dailyQuery.setActive(true);
		}

		forceRefresh = true;
		// The fetching label stays until the first updateUsage() that finds ready usage data.
		setState(CardState.FETCHING_DATA);

		if (shown) {
			updateUsage();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		usageList = (AppsUsageCardList) findViewById(R.id.v2_card_apps_usage_list);
		// Positions include the header and footer, whose items are not TrafficSample and are
		// ignored; uid -3 turns off tail collapsing and redraws, uid -4 does nothing, and any
		// other uid opens its details with the range start, or 0 when unbound.
		usageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView adapter, View view, int position, long itemId) {
				Object item = usageList.getAdapter().getItem(position);
				if (item instanceof TrafficSample) {
					TrafficSample usage = (TrafficSample) item;
					int uid = usage.getUid();
					if (usage.getUid() == -3) {
						resortPending = false;
						UsageEventLogger.logApplicationsListUsageModeChanged(sortMode.name());
						forceRefresh = true;
						requestRefresh();

					} else if (usage.getUid() != -4) {
						AppDetailsActivity.start(getContext(), uid, subscription != null ? subscription.getStart() : 0, false);
					}
				}
			}
		});

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View footer = inflater.inflate(R.layout.v2_card_apps_usage_footer, usageList, false);

		// The footer does not react to clicks.
		footer.setOnClickListener(null);
		footer.setEnabled(false);

		usageList.addFooterView(footer);

		statusLabel = (TextView) footer.findViewById(R.id.v2_card_apps_usage_info);

		final View header = inflater.inflate(R.layout.v2_card_apps_usage_header, usageList, false);

		// The header does not react to clicks.
		header.setOnClickListener(null);
		header.setEnabled(false);

		summaryCard = (SummaryCard) header.findViewById(R.id.v2_card_summary);
		summaryAdapter = new SummaryCardController(getContext());
		summaryAdapter.setCard(summaryCard);

		int[] layouts = {
				R.layout.v2_summary_view_usage,
				R.layout.v2_summary_view_calendar_savings,
				R.layout.v2_summary_view_top_savings
		};
		summaryCard.setup(layouts,
				summaryAdapter, AnalyticsEvent.MONTHLY_SUMMARY_CARD_CLICKED.name(),
				AnalyticsEvent.MONTHLY_SUMMARY_CARD_SWIPED.name());

		summaryCard.setListener(new SavingsFormatListener() {
			@Override
			public void onSavingsFormatChanged(DisplayMode displayMode) {
				// Null or unchanged modes are ignored; a new unit redraws both the list and the
				// summary.
				if (displayMode != null && sizeUnit != displayMode) {
					sizeUnit = displayMode;
					requestRefresh();
				}
			}
		});
		summaryAdapter.setRangeType(-3);

		usageList.addHeaderView(header);

		sortModeLabel = (TextView) header.findViewById(R.id.v2_card_apps_usage_sort_mode);
		final View sortMenuButton = header.findViewById(R.id.v2_card_apps_usage_menu_button);

		sortMenu = new PopupMenu(getContext(), sortMenuButton);
		sortMenu.inflate(R.menu.v2_apps_usage_menu);

		sortMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public final boolean onMenuItemClick(MenuItem item) {
				// Each sort choice acts only when it changes the mode, yet the click is reported
				// as handled either way.
				boolean isClicked = false;
				assert (item != null);
				if (item != null) {
					switch (item.getItemId()) {
					case R.id.v2_card_apps_usage_menu_sort_by_used:
						if (sortMode != SortOrder.BY_USED) {
							sortMode = SortOrder.BY_USED;
							resortPending = false;
							item.setChecked(true);
							sortModeLabel.setText(R.string.v2_card_apps_usage_sort_mode_by_used);
							UsageEventLogger.logApplicationsListUsageModeChanged(sortMode.name());
							forceRefresh = true;
							requestRefresh();
						}
						isClicked = true;
						break;
					case R.id.v2_card_apps_usage_menu_sort_by_free:
						if (sortMode != SortOrder.BY_FREE) {
							sortMode = SortOrder.BY_FREE;
							resortPending = false;
							item.setChecked(true);
							sortModeLabel.setText(R.string.v2_card_apps_usage_sort_mode_by_free);
							UsageEventLogger.logApplicationsListUsageModeChanged(sortMode.name());
							forceRefresh = true;
							requestRefresh();
						}
						isClicked = true;
						break;
					case R.id.v2_card_apps_usage_menu_sort_by_name:
						if (sortMode != SortOrder.BY_NAME) {
							sortMode = SortOrder.BY_NAME;
							resortPending = false;
							item.setChecked(true);
							sortModeLabel.setText(R.string.v2_card_apps_usage_sort_mode_by_name);
							UsageEventLogger.logApplicationsListUsageModeChanged(sortMode.name());
							forceRefresh = true;
							requestRefresh();
						}
						isClicked = true;
						break;
					case R.id.v2_card_apps_usage_menu_show_all_apps:
						// Toggling show-all also subscribes or unsubscribes appListener, so
						// app-manager updates refresh the list only while all apps are shown.
						showAllApps = !showAllApps;
						item.setChecked(!item.isChecked());
						if (showAllApps) {
							resortPending = false;
							appListener.subscribe();
						} else {
							appListener.unsubscribe();
						}
						UsageEventLogger.logApplicationsListUsageModeChanged(sortMode.name());
						forceRefresh = true;
						requestRefresh();
						isClicked = true;
						break;
					}
				}
				return isClicked;
			}
		});

		sortMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				sortMenu.show();
			}
		});

		// Listeners are registered last, after the views they touch exist; REMOVE undoes both.
		stateListener.subscribe();
		AppSettings.getInstance(getContext()).addListener(wifiListener);
	}

	/**
	 * Forwarded to the list, so it needs usageList from onFinishInflate().
	 */
	public void setIconsCache(AppIconCache iconsCache) {
		usageList.setIconsCache(iconsCache);
	}
}
