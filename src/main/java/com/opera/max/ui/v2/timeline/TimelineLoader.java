/*
 * Builds the list of timeline items for one time range from a PendingEvents source and tracks the
 * resulting load state. attach stores the range and callback and then reloads. reload replaces the
 * source with one the timeline creates, wires the callback, and loads at once if active. Each
 * source update reaches dataListener, which reruns loadItems and refreshes the adapter when the
 * list was rebuilt. loadItems exports usage and state changes, gets segments from the subclass's
 * buildEntries, then adds live, origin, background and installation items and derives the status.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.ui.v2.AvgSavingsPrefs;
import com.opera.max.util.DisplayMode;
import com.opera.max.util.TimeRange;
import com.opera.max.web.AppEntry;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.PendingEvents;
import com.opera.max.web.Scheduler;
import com.opera.max.web.TimeoutCallback;
import com.opera.max.web.TrafficCounter;
import com.opera.max.web.TrafficTask;
import com.opera.max.web.WebAppIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TimelineLoader {
	private static final boolean assertionsOff = !TimelineBase.class
			.desiredAssertionStatus();

	/**
	 * A null period means live; see isLive.
	 */
	protected TimeRange period;

	private boolean active;
	private LoadState status;
	/**
	 * Raw list of TimelineItem, replaced on each rebuild and null before the first one, which
	 * getCount reports as 0.
	 */
	private List timelineItems;
	private DisplayMode unit;
	private long latestEnd;

	/**
	 * Owned here: disposed before each replacement and on release.
	 */
	private PendingEvents loader;
	private TimeoutCallback listener;

	final TimelineBase timeline;

	protected TimelineLoader(TimelineBase timeline) {
		this.timeline = timeline;
		status = LoadState.EMPTY;
		unit = DisplayMode.BYTES;
	}

	public final TimeRange getPeriod() {
		return period;
	}

	public final LoadState getStatus() {
		return status;
	}

	public final int getCount() {
		return timelineItems == null ? 0 : timelineItems.size();
	}

	public final DisplayMode getUnit() {
		return unit;
	}

	/**
	 * Returns true only when an active source rebuilt the list. With no period nothing changes;
	 * when createFormat yields null, the old source is already disposed and loader stays null.
	 */
	public final boolean reload() {
		boolean adapterChanged = false;
		if (period != null) {
			if (loader != null) {
				loader.dispose();
				loader = null;
			}
			loader = timeline.createFormat(period, dataListener);
			if (loader != null) {
				loader.setTask(listener);
				if (active) {
					loader.setActive(true);
					adapterChanged = loadItems();
				}
			}
		}
		return adapterChanged;
	}

	public final long getLatestEnd() {
		return latestEnd;
	}

	final boolean loadItems() {
		boolean adapterChanged = true;

		// Since && binds tighter than ||, this skips when there is no source, when neither the
		// source nor either timeline flag asks for a refresh, or when the source is not ready.
		if (loader == null || !loader.isPending()
				&& !timeline.refreshPending && !timeline.needsRefresh
				|| !loader.isReady())
			adapterChanged = false;
		else {

			// Only refreshPending is cleared; needsRefresh is left as is.
			timeline.refreshPending = false;

			Map usageMap = new HashMap();
			List stateChanges = new ArrayList();

			loader.exportTo(usageMap, stateChanges);

			Timeline items = buildEntries(usageMap, stateChanges, timeline.showWifiTraffic);
			timelineItems = items.segments;

			// In a live range a TopStateSegment stamped now is inserted at index 0, ahead of every
			// built segment.
			if (isLive()) {
				timeline.updateTopState();
				if (timeline.topState != null)
					timelineItems.add(0, new TopStateSegment(
							TimeRange.now(), timeline.topState));
			}
			applyBackgroundFilter();

			TimelineGroup summary = timeline.buildSummary(timelineItems, usageMap);
			boolean hasIncompleteData;
			boolean backgroundOnly;
			{
				TrafficCounter secondaryInfo = summary == null ? null : summary.getSecondaryInfo();
				// Any bytes in the summary's secondary counter mark incomplete data. It is
				// background-only when such bytes exist but no segment was built, and a null
				// summary yields neither.
				hasIncompleteData = secondaryInfo == null ? false : secondaryInfo.total() > 0L;
				backgroundOnly = hasIncompleteData && timelineItems.isEmpty();
			}

			long origin = timeline.getTimelineOrigin();
			// The origin only counts when it is positive and inside the source's range.
			boolean hasDataState = origin > 0L && loader.owner != null
					&& loader.owner.contains(origin);
			if (!hasDataState) {
				// With no origin in range, non-empty usage adds a zero-length item at the last
				// item's start, else the source's start, else now. This is skipped for
				// background-only data in a past range.
				if (!usageMap.isEmpty() && (!backgroundOnly || isLive())) {
					long start = TimeRange.now();
					if (!timelineItems.isEmpty())
						start = ((TimelineItem) timelineItems
							.get(timelineItems.size() - 1)).getStart();
					else if (loader.owner != null)
						start = loader.owner.getStart();
					timelineItems.add(new TimelineItem(start, start));
					backgroundOnly = false;
				}
			} else {
				float savingAverage = 0;
				if (hasBackgroundData())
					savingAverage = AvgSavingsPrefs.getInstance(timeline.getContext()).prefs.getFloat("#max", 0);
				if (!timelineItems.isEmpty()) {
					TimelineItem lastTimelineItem = (TimelineItem) timelineItems
						.get(timelineItems.size() - 1);
					// end is the earlier of origin and the last start, so the gap is never
					// negative. For example, a last start of 5000 and an origin of 3000 give end
					// 3000 and a gap of 2000, bridged only if at least the threshold and the item
					// is one of the four kinds.
					long end = Math.min(origin, lastTimelineItem.getStart());

					// Bridge the gap to the origin when it spans at least one period unit
					if (lastTimelineItem.getStart() - end >= (timeline
									.getFormat() == TimelinePeriod.DAILY ? 60000L
									: 0x5265c00L)
							&& (lastTimelineItem.isAppUsage()
									|| lastTimelineItem.isStateChange()
									|| lastTimelineItem.isSavingsStateChange()
									|| lastTimelineItem.isAppInstallation())) {
						timelineItems.add(new TimelineItem(end,
								lastTimelineItem.getStart()));
					}

					// savingAverage stays 0 unless a subclass makes hasBackgroundData true, so by
					// default no savings segment is added.
					if (savingAverage >= 0.30000001f) {
						timelineItems.add(AvgSavingsSegment.create(end,
								savingAverage));
					}
					timelineItems.add(InstallationItem.create(end));
				} else {
					if (savingAverage >= 0.30000001f) {
						timelineItems.add(AvgSavingsSegment.create(origin,
								savingAverage));
					}
					timelineItems.add(InstallationItem.create(origin));
				}
				backgroundOnly = false;
			}

			// summary is non-null here because hasIncompleteData requires it. With the origin in
			// range, the item is added only for a positive summary uid.
			if (hasIncompleteData
					&& (!hasDataState || summary.getUid() > 0)) {
				long start = TimeRange.now();
				if (!timelineItems.isEmpty())
					start = ((TimelineItem) timelineItems.get(timelineItems
							.size() - 1)).getStart();
				else if (loader.owner != null)
					start = loader.owner.getStart();
				timelineItems.add(new BackgroundUsageItem(start, summary));
			}

			// A past range whose only item is an actual installation counts as empty.
			boolean installationOnly = !isLive() && timelineItems.size() == 1
					&& ((TimelineItem) timelineItems.get(0)).isAppInstallation()
					&& ((InstallationItem) timelineItems.get(0)).isInstallation();

			// Background-only takes precedence, then any remaining items mean data, and anything
			// else is EMPTY.
			status = backgroundOnly ? LoadState.HAS_BACKGROUND_DATA_ONLY
					: !timelineItems.isEmpty() && !installationOnly ? LoadState.HAS_DATA
							: LoadState.EMPTY;

			updateLatestEnd();
		}
		return adapterChanged;
	}

	/**
	 * Live ranges only: each compressed app item with a non-special uid is marked changed exactly
	 * when WebAppIds contains its entry's uid. Items whose entry uid is already in loaded are left
	 * untouched.
	 */
	private void applyBackgroundFilter() {
		if (isLive()) {
			Set loaded = new HashSet();
			ApplicationManager manager = ApplicationManager.getInstance(timeline.getContext());
			WebAppIds webAppIds = WebAppIds.getInstance();
			Iterator segmentIterator = timelineItems.iterator();
			do {
				if (!segmentIterator.hasNext()) {
					break;
				}
				TimelineItem segment = (TimelineItem) segmentIterator.next();
				if (segment.isAppUsage()) {
					AppTimelineItem appItem = (AppTimelineItem) segment;
					if (!ApplicationManager.isSpecialUid(appItem.getPosition())
							&& appItem.isCompressed()) {
						AppEntry appEntry = manager.getApp(appItem
								.getPosition());
						if (!loaded.contains(appEntry
								.getUid())) {
							boolean inGoodList = webAppIds.contains(appEntry.getUid());
                            appItem.setChanged(inGoodList);
                            if (inGoodList)
								loaded.add(appItem.getPosition());
						}
					}
				}
			} while (true);
		}
	}

	/**
	 * Latest end is the largest total bytes among app-usage items, or 0 when there are none.
	 */
	private void updateLatestEnd() {
		latestEnd = 0;
		Iterator timelineItemIterator = timelineItems.iterator();
		do {
			if (!timelineItemIterator.hasNext()) {
				break;
			}
			TimelineItem timelineItem = (TimelineItem) timelineItemIterator.next();
			if (timelineItem.isAppUsage()) {
				// Takes the maximum of getSettings().total() over the app-usage items.
				latestEnd = Math.max(latestEnd, ((AppTimelineItem) timelineItem).getSettings()
						.total());
			}
		} while (true);
	}

	/**
	 * The position must be below getCount. With assertions off, a bad index fails inside List.get
	 * instead.
	 */
	public final TimelineItem getItem(int position) {
		if (!assertionsOff && position >= timelineItems.size())
			throw new AssertionError();
		return (TimelineItem) timelineItems.get(position);
	}

	protected boolean hasBackgroundData() {
		return false;
	}

	protected final boolean isLive() {
		// A missing period is treated like a current one.
		return period == null || period.isCurrent();
	}

	protected abstract Timeline buildEntries(Map map, List list, boolean isBar);

	/**
	 * Source callback: the adapter is refreshed only when loadItems actually rebuilt the list.
	 */
	private final Scheduler dataListener = new Scheduler() {

		@Override
		public void onTask(final TrafficTask task) {
			if (loadItems())
				timeline.refreshAdapter();
		}
	};

	public void release() {
		if (loader != null) {
			loader.dispose();
			loader = null;
		}
	}

	public void attach(TimeRange period, TimeoutCallback listener) {
		// Status stays FETCHING until a loadItems pass gets past its skip checks.
		status = LoadState.FETCHING;
		this.period = period;
		this.listener = listener;
		if (reload())
			timeline.refreshAdapter();
	}

	public void setActive(boolean active) {
		// Kept even without a source, so the next reload applies it.
		this.active = active;
		if (loader != null)
			loader.setActive(active);
	}

	public final void setUnit(DisplayMode unit) {
		if (!assertionsOff && unit == null) {
			throw new AssertionError();
		}
		// A null unit is ignored once assertions are off, and setting the same unit causes no
		// refresh.
		if (unit != null && this.unit != unit) {
			this.unit = unit;
			timeline.refreshAdapter();
		}
	}
}
