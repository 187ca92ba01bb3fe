/*
 * Turns network states and their traffic records into timeline items listed newest first.
 * buildWithStrategy walks the states oldest to newest, collects each state's records through
 * applyStrategy and hands them to a strategy: buildAppSegments joins per-app records into stacked
 * or standalone segments and traffic totals, while buildSegments joins all records into runs
 * separated by gaps. Segments too small to show wait in a pending list shared across states, so a
 * later state's call can place them. The per-state lists are then merged by accumulators;
 * buildFromRecords instead makes one segment per day.
 */
package com.opera.max.ui.v2.timeline;

import android.util.SparseArray;

import com.opera.max.util.DurationFormatter;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.NetworkState;
import com.opera.max.web.RangeEntry;
import com.opera.max.web.TrafficCounter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TimelineBuilder {
	/**
	 * Shared comparators for item start, item end and record start, all ascending.
	 */
	static final SegmentStartComparator startOrder = new SegmentStartComparator();
	static final SegmentEndComparator endOrder = new SegmentEndComparator();
	static final RecordTimeComparator recordOrder = new RecordTimeComparator();
	
	/**
	 * Full strategy used by buildAppTimeline; it passes the next state and the pending list
	 * through.
	 */
	private static final SegmentBuilder appStrategy = new SegmentBuilder() {
		@Override
		public final List buildSegments(final List networkEntries, final NetworkState networkState, final NetworkState nextState, final List pending, final List usageRanges) {
			return buildAppSegments(networkEntries, networkState, nextState, pending, usageRanges);
		}
	};
	/**
	 * Strategy used by buildSimpleTimeline; it ignores the next state and the pending list.
	 */
	private static final SegmentBuilder simpleStrategy = new SegmentBuilder() {
		@Override
		public final List buildSegments(final List networkEntries, final NetworkState networkState, final NetworkState nextState, final List pending, final List usageRanges) {
			return TimelineBuilder.buildSegments(networkEntries, networkState, usageRanges);
		}
	};

	// Returns the first index from which the segments end after the given time
	private static int indexAfter(final List list, int index, final long time) {
		// Expects the list sorted by end ascending, as pending is; starting at index skips items
		// already consumed. Example: ends {5, 8, 12}, index 0 and time 8 give 2.
		while (index < list.size()) {
			if (((AppTimelineItem) list.get(index)).getEnd() > time) {
				break;
			}
			++index;
		}
		return index;
	}
	
	// Sum of the values in [from, to) taken from an array of running sums
	private static long sumRange(final long[] sums, final int from, final int to) {
		// sums[n] holds the total of items 0..n, so any range is one subtraction. Example: sums
		// {10, 30, 60} with from 1 and to 3 give 60 - 10 = 50; from equal to to gives 0.
		assert from >= 0 && from <= to && to <= sums.length;
		long result = 0L;
		if (from < to) {
			final long upper = sums[to - 1];
			long lower;
			if (from > 0) {
				lower = sums[from - 1];
			} else {
				lower = 0L;
			}
			result = upper - lower;
		}
		return result;
	}

	private static PlaceholderSegment totalTraffic(final List list, final boolean standalone, final long time, final NetworkState state) {
		// Stays null for an empty list; otherwise the first segment's settings seed the total and
		// each later one is merged in.
		PlaceholderSegment trafficTotal = null;
		final Iterator<AppTimelineItem> iterator = (Iterator<AppTimelineItem>) list.iterator();
		
		while (iterator.hasNext()) {
			final AppTimelineItem appSegment = iterator.next();
			if (trafficTotal == null) {
				trafficTotal = new PlaceholderSegment(standalone, time, appSegment.getSettings(), state.isLimited(), state.roaming.isAbroad());
			} else {
				trafficTotal.mergeSettings(appSegment.getSettings());
			}
		}
		return trafficTotal;
	}

	// Builds the timeline with the given strategy; the segments of consecutive network states are joined by accumulators
	private static Timeline buildWithStrategy(final SegmentBuilder strategy, final Map networkEventsMap, final List list,
			final boolean includeAll) {
		// Newest network state first
		Collections.sort(list, new Comparator<NetworkState>() {
			@Override
			public int compare(NetworkState lhs, NetworkState rhs) {
				// A larger timestamp sorts first, so index 0 is the newest state and i - 1 is the
				// next newer one.
				return lhs.timestamp == rhs.timestamp ? 0 : (lhs.timestamp < rhs.timestamp) ? 1 : -1;
			}
		});
		
		// Build list of non-merged segments, one entry per network state
		final List segmentsPerState = new ArrayList();
		// pending is shared by every strategy call, so small segments left over by one state can
		// be placed by a later one.
		final List pending = new ArrayList();
		ArrayList<TimeRange> usageRanges = new ArrayList<TimeRange>();
		
		// Walks oldest to newest so pending fills in time order; add(0, ...) keeps
		// segmentsPerState indexed like list, holding null for skipped or empty states.
		for (int i = list.size() - 1; i >= 0; i--) {
			final NetworkState networkState = (NetworkState) list.get(i);
			List segs = null;
			if (includeAll || networkState.carrier.isCellular()) {
				NetworkState state = null;
				// The newest state has no successor; without includeAll the successor is the
				// nearest newer cellular state, skipping the others.
				if (i > 0) {
					if (!includeAll) {
						for (int j = i - 1; j >= 0; j--) {
							final NetworkState candidate = (NetworkState) list.get(j);
							if (candidate.carrier.isCellular()) {
								state = candidate;
								break;
							}
						}
					} else {
						state = (NetworkState) list.get(i - 1);
					}
				}
				
				// An end time of -1 means no upper bound when records are collected for the newest
				// state.
				segs = applyStrategy(strategy, networkEventsMap, networkState.timestamp, (state != null) ? state.timestamp : -1L, networkState, state, pending,
						usageRanges);
				if (segs.isEmpty()) {
					segs = null;
				}
			}
			segmentsPerState.add(0, segs);
		}
		
		assert pending.isEmpty();
		
		// Start merging segments
		SegmentAccumulator segmentAccumulator = new SegmentAccumulator();
		final List accumulators = new ArrayList();
		// Runs newest first: a state with items appends the previous accumulator if it holds
		// items, and a non-null create result for a state pair appends the current accumulator
		// (when it has items) and then itself.
		for (int k = 0; k < list.size(); k++) {
			final List items = (List) segmentsPerState.get(k);
			if (items != null) {
				if (segmentAccumulator.hasItems()) {
					accumulators.add(segmentAccumulator);
					segmentAccumulator = new SegmentAccumulator();
				}
				segmentAccumulator.setItems(items);
			}
			
			if (k + 1 < list.size()) {
				segmentAccumulator.update((NetworkState) list.get(k), (NetworkState) list.get(k + 1), includeAll);
				final SegmentAccumulator created = SegmentAccumulator.create((NetworkState) list.get(k), (NetworkState) list.get(k + 1));
				
				if (created != null) {
					if (segmentAccumulator.hasItems()) {
						accumulators.add(segmentAccumulator);
					}
					accumulators.add(created);
					segmentAccumulator = new SegmentAccumulator();
				}
			}
		}
		
		final ArrayList segments = new ArrayList();
		for (SegmentAccumulator accumulator : (List<SegmentAccumulator>) accumulators) {
			accumulator.fill(segments, false);
		}
		
		// The accumulator left after the loop, covering the oldest states, is the only one filled
		// with true.
		segmentAccumulator.fill(segments, true);
		// rangeMs is the total duration of the usage ranges the strategies recorded.
		return new Timeline(segments, DurationFormatter.totalDuration(usageRanges));
	}

	// One segment per day, joined by gaps where days are missing
	public static Timeline buildFromRecords(Map recordsMap) {
		// range caches the current day, so further entries of that day skip the map lookup and go
		// straight to merge.
		TimeRange range = null;
		Map segmentsByDay = new HashMap();
		AppTimelineItem appSegment = null;
		Iterator it = recordsMap.values().iterator();
		while (it.hasNext()) {
			for (RangeEntry entry : (List<RangeEntry>) it.next()) {
				if (range == null || !range.contains(entry.start)) {
					long dayStart = TimeRange.startOfDay(entry.start);
					appSegment = (AppTimelineItem) segmentsByDay.get(dayStart);
					if (appSegment == null) {
						// The day's length is the distance to the start returned by addDays rather
						// than a fixed constant.
						range = new TimeRange(dayStart, TimeRange.addDays(dayStart, 1) - dayStart);
						appSegment = new AppTimelineItem(true, range.getStart(), range.getEnd(), entry.filter.getUid(), new TrafficCounter(entry.filter), entry.filter.hasFirstFlag(), entry.filter.getRoaming().isAbroad());
						segmentsByDay.put(dayStart, appSegment);
						// The new segment is built from this entry, so merging the entry again is
						// skipped.
						continue;
					}
					range = new TimeRange(appSegment.getStart(), appSegment.getDuration());
				}
				appSegment.merge(entry.filter, entry.filter.hasFirstFlag(), entry.filter.getRoaming().isAbroad());
			}
		}
		List arrayList = new ArrayList();
		if (!segmentsByDay.isEmpty()) {
			for (AppTimelineItem daySegment : (Collection<AppTimelineItem>) segmentsByDay.values()) {
				arrayList.add(daySegment);
			}
			Collections.sort(arrayList, TimelineBuilder.startOrder);
		}
		List segments = new ArrayList();
		for (int i = 0; i < arrayList.size(); i++) {
			TimelineItem timelineSegment = (TimelineItem) arrayList.get(i);
			if (i > 0) {
				AppTimelineItem previous = (AppTimelineItem) arrayList.get(i - 1);
				// Days without records become one gap item from the previous day's end to this
				// day's start. Example: records on the 1st and 3rd give 1st, gap, 3rd, reversed to
				// 3rd, gap, 1st.
				if (previous.getEnd() < timelineSegment.getStart()) {
					segments.add(new TimelineItem(previous.getEnd(), timelineSegment.getStart()));
				}
			}
			segments.add(timelineSegment);
		}
		Collections.reverse(segments);
		// 86400000 ms is one day, so rangeMs counts only days with records, not gaps.
		return new Timeline(segments, arrayList.size() * 86400000L);
	}

	public static Timeline buildAppTimeline(Map networkEventsMap, List list, final boolean includeAll) {
		return buildWithStrategy(TimelineBuilder.appStrategy, networkEventsMap, list, includeAll);
	}
	
	// Collects the entries of the events keyed in [startTime, endTime) and lets the strategy build the segments
	private static List applyStrategy(SegmentBuilder strategy, Map networkEvents, long startTime, long endTime, NetworkState networkState, NetworkState nextState, List pending, List usageRanges) {
		ArrayList entries = new ArrayList();
		// Keys are record timestamps; a key within [startTime, endTime) adds its whole list, and a
		// negative endTime lifts the upper bound.
		Iterator it = networkEvents.keySet().iterator();
		while (it.hasNext()) {
			Long key = (Long) it.next();
			long timestamp = key.longValue();
			
			if ((startTime <= timestamp) && ((endTime < 0L) || (timestamp < endTime))) {
				entries.addAll((Collection) networkEvents.get(key));
			}
		}
		return strategy.buildSegments(entries, networkState, nextState, pending, usageRanges);
	}

	// Splits the traffic of one network state into app segments, gaps and traffic totals.
	// Segments with too little traffic are kept in pending and shown as totals when there is enough of them.
	private static List buildAppSegments(final List networkEntries, final NetworkState networkState, final NetworkState nextState, final List pending, final List usageRanges) {
		assert networkState != null;
		
		// Both flags are false without a next state; they set how much pending traffic is needed
		// before a total is placed below.
		final boolean sameRoaming = nextState != null && networkState.roaming.isAbroad() == nextState.roaming.isAbroad();
		final boolean sameLimited = nextState != null && networkState.isLimited() == nextState.isLimited();
		final boolean sameState = sameRoaming && sameLimited;
		
		// Group the entries by app uid
		final SparseArray sparseArray = new SparseArray();
		// Records with special uids are dropped; each remaining uid gets its own list.
		for (RangeEntry rangeEntry : (List<RangeEntry>) networkEntries) {
			final int uid = rangeEntry.filter.getUid();
			
			if (!ApplicationManager.isSpecialUid(uid)) {
				List list = (List) sparseArray.get(uid);
				if (list == null) {
					list = new ArrayList();
					sparseArray.put(uid, list);
				}
				list.add(rangeEntry);
			}
		}
		
		// Join the entries of each app that lie close together and keep the segments with enough traffic
		final List<AppTimelineItem> appSegments = new ArrayList<AppTimelineItem>();
		for (int i = 0; i < sparseArray.size(); i++) {
			final List<RangeEntry> entries = (List<RangeEntry>) sparseArray.valueAt(i);
			if (!entries.isEmpty()) {
				Collections.sort(entries, TimelineBuilder.recordOrder);
				AppTimelineItem segment = AppTimelineItem.fromRangeEntry(entries.get(0), networkState.isLimited(), networkState.roaming.isAbroad());
				// The record's background flag holds whether the app was in the foreground.
				boolean foreground = entries.get(0).filter.isBackground();
				for (int j = 1; j < entries.size(); j++) {
					final RangeEntry entry = entries.get(j);
					// The allowed gap follows the previous record's flag: 300000 ms (five minutes)
					// when set, else 60000 ms. Example: with the segment ending at 10:00:00 and
					// the flag clear, a record starting at 10:00:45 merges, while one at 10:01:30
					// starts a new segment.
					final long maxGap = entries.get(j - 1).filter.isBackground() ? 300000L : 60000L;
					final int entryUid = entry.filter.getUid();
					if (!(ApplicationManager.isSpecialUid(entryUid) && entryUid != -1) && entry.start - segment.getEnd() < maxGap) {
						// foreground turns true once any merged record has the flag set.
						foreground = entry.filter.isBackground() | foreground;
						segment.mergeUsage(entry);
					} else {
						// A segment is kept if it reaches 15360 bytes with any foreground entry,
						// else 102400 bytes; smaller ones wait in pending.
						final long minTraffic = foreground ? 15360L : 102400L;
						if (segment.getSettings().total() >= minTraffic) {
							appSegments.add(segment);
							// Only kept segments with a positive duration add a usage range, with
							// the length from TimelineResources.spanInMinutes.
							if (segment.getDuration() > 0L) {
								usageRanges.add(new TimeRange(segment.getStart(), TimelineResources.spanInMinutes(segment.getStart(), segment.getEnd())));
							}
						} else pending.add(segment);
						segment = AppTimelineItem.fromRangeEntry(entry, networkState.isLimited(), networkState.roaming.isAbroad());
						foreground = entry.filter.isBackground();
					}
				}
				
				// Each app's last segment goes through the same check after the loop.
				final long minTraffic = foreground ? 15360L : 102400L;
				if (segment.getSettings().total() >= minTraffic) {
					appSegments.add(segment);
					if (segment.getDuration() > 0L) {
						usageRanges.add(new TimeRange(segment.getStart(), TimelineResources.spanInMinutes(segment.getStart(), segment.getEnd())));
					}
				} else pending.add(segment);
			}
		}
		
		// Put overlapping segments into one stack
		final List<AppStack> stacks = new ArrayList<AppStack>();
		if (!appSegments.isEmpty()) {
			// Sorted by start, each segment only needs checking against the latest stack.
			Collections.sort(appSegments, TimelineBuilder.startOrder);
			stacks.add(new AppStack(appSegments.get(0)));
			
			for (int k = 1; k < appSegments.size(); k++) {
				final AppTimelineItem appSegment = appSegments.get(k);
				final AppStack appStack = stacks.get(stacks.size() - 1);
				boolean added = false;
				if (appStack.members.isEmpty()) {
					appStack.span = new TimeRange(appSegment.getStart(), appSegment.getDuration());
					appStack.members.add(appSegment);
					added = true;
				} else {
					final long stackStart = appStack.span.getStart();
					final long stackEnd = appStack.span.getEnd();
					final long start = appSegment.getStart();
					
					// Overlap is strict: a segment starting exactly at the stack's end opens a new
					// stack. On joining, the span widens to cover both, and the first member is
					// also marked APP_STACKED.
					if (appSegment.getEnd() > stackStart && start < stackEnd) {
						final long min = Math.min(appStack.span.getStart(), appSegment.getStart());
						final long max = Math.max(appStack.span.getEnd(), appSegment.getEnd());
						appStack.span = new TimeRange(min, max - min);
						
						if (appStack.members.size() == 1) {
							((AppTimelineItem) appStack.members.get(0)).type = SegmentType.APP_STACKED;
						}
						appSegment.type = SegmentType.APP_STACKED;
						appStack.members.add(appSegment);
						added = true;
					}
				}
				if (!added) {
					stacks.add(new AppStack(appSegment));
				}
			}
		}
		
		final List<TimelineItem> result = new ArrayList<TimelineItem>();
		for (int l = 0; l < stacks.size(); l++) {
			AppStack appStack = stacks.get(l);
			TimelineItem gap = null;
			
			if (l + 1 < stacks.size()) {
				final AppStack nextStack = stacks.get(l + 1);
				if (!appStack.members.isEmpty()) {
					// A gap item is added when the space between this stack and the next is at
					// least 60000 ms, checked in either direction.
					if (nextStack.span.getEnd() + 60000L <= appStack.span.getStart()) {
						gap = new TimelineItem(nextStack.span.getEnd(), appStack.span.getStart());
					} else if (appStack.span.getEnd() + 60000L <= nextStack.span.getStart()) {
						gap = new TimelineItem(appStack.span.getEnd(), nextStack.span.getStart());
					}
				}
			}
			
			// Members sorted by end, so the first and last take the padded start and end of the
			// stack's span.
			Collections.sort(appStack.members, TimelineBuilder.endOrder);
			
			TimelineItem previous = null;
			if (!result.isEmpty()) {
				previous = result.get(result.size() - 1);
			}
			
			if (appStack.members.size() > 1) {
				// A short standalone item ending less than a minute before the stack joins it as
				// stacked instead of the first member's start being padded.
				if (previous != null && previous.isShortStandalone() && appStack.span.getStart() >= previous.getEnd() && appStack.span.getStart() - previous.getEnd() < 60000L) {
					previous.type = SegmentType.APP_STACKED;
				} else {
					((AppTimelineItem) appStack.members.get(0)).setPaddedStart(appStack.span.getStart());
				}
				((AppTimelineItem) appStack.members.get(appStack.members.size() - 1)).setPaddedEnd(appStack.span.getEnd());
			} else if (appStack.members.size() == 1) {
				final AppTimelineItem single = (AppTimelineItem) appStack.members.get(0);
				// A short standalone single within a minute of a short or stacked previous item
				// joins it: both become stacked and the previous padded end shrinks back to its
				// end.
				if (previous != null && single.isShortStandalone() && (previous.isShortStandalone() || previous.isAppStacked()) && appStack.span.getStart() >= previous.getPaddedEnd() && appStack.span.getStart() - previous.getPaddedEnd() < 60000L) {
					previous.type = SegmentType.APP_STACKED;
					previous.setPaddedEnd(previous.getEnd());
					single.type = SegmentType.APP_STACKED;
				}
			}
			result.addAll(appStack.members);
			appStack.span = null;
			appStack.members.clear();
			
			if (gap != null) {
				result.add(gap);
			}
		}
		
		// Place the pending small segments as traffic totals
		if (!pending.isEmpty()) {
			// result is in start order here and reversed only at the end; pending is sorted by end
			// so indexAfter and sums work on prefixes.
			Collections.sort(pending, TimelineBuilder.endOrder);
			
			if (result.isEmpty()) {
				long total = 0L;
				for (final AppTimelineItem appSegment : (List<AppTimelineItem>) pending) {
					total += appSegment.getSettings().total();
				}
				// With nothing else to show, pending becomes a standalone total when the state
				// changes and either there is no next state or the total reaches 51200 bytes (same
				// roaming) or 15360 bytes, or when it reaches 256000 bytes anyway; otherwise it
				// waits for the next state.
				if ((!sameState && (nextState == null || total >= (sameRoaming ? 51200L : 15360L))) || total >= 256000L) {
					// Its time is the later of the last pending end and this state's start, capped
					// at the next state's timestamp.
					final long end = Math.max(((AppTimelineItem) pending.get(pending.size() - 1)).getEnd(), networkState.timestamp);
					result.add(totalTraffic(pending, true, (nextState != null) ? Math.min(end, nextState.timestamp) : end, networkState));
					pending.clear();
				}
			} else {
				// Running sums of the pending traffic
				final long[] sums = new long[pending.size()];
				long sum = 0L;
				// Example: totals {4000, 6000, 250000} give sums {4000, 10000, 260000}.
				for (int n = 0; n < sums.length; n++) {
					sum += ((AppTimelineItem) pending.get(n)).getSettings().total();
					sums[n] = sum;
				}
				
				// index counts the pending segments ending before the first item's padded start.
				int index = indexAfter(pending, 0, result.get(0).getPaddedStart() - 1L);
				int used;
				int pos;
				// Those lead with a standalone total when they are all of pending on the newest
				// state, or when they sum to 256000 bytes; pos then skips the total and any gap
				// added after it.
				if (index > 0 && ((index == pending.size() && nextState == null) || sumRange(sums, 0, index) >= 256000L)) {
					result.add(0, totalTraffic(pending.subList(0, index), true, Math.max(((AppTimelineItem) pending.get(index - 1)).getEnd(), networkState.timestamp), networkState));
					if (addGapSegment(result.subList(0, 1), result.get(1).getStart())) {
						pos = 2;
						used = index;
					} else {
						pos = 1;
						used = index;
					}
				} else {
					pos = 0;
					used = 0;
				}
				
				if (used < pending.size()) {
					for (; pos < result.size(); pos++) {
						final TimelineItem seg = result.get(pos);
						// On the newest state, pending ending by a standalone segment's end, plus
						// a minute for the last item, is folded in only if that takes all of it:
						// the total goes before the segment, which becomes stacked with its padded
						// end stretched.
						if (nextState == null && seg.isAppStandalone()) {
							index = indexAfter(pending, index, ((pos + 1 == result.size()) ? 60000L : 0L) + seg.getEnd());
							if (index == pending.size()) {
								result.add(pos, totalTraffic(pending.subList(used, index), false, seg.getPaddedStart(), networkState));
								pos++;
								seg.type = SegmentType.APP_STACKED;
								seg.setPaddedEnd(Math.max(((AppTimelineItem) pending.get(index - 1)).getEnd(), seg.getPaddedEnd()));
								used = index;
							}
						} else if (seg.isGap()) {
							index = indexAfter(pending, index, seg.getEnd());
							// A gap is replaced by a standalone total of the pending ending within
							// it, with new gaps of at least a minute on either side, and pos moves
							// past them.
							if (index > used && ((index == pending.size() && nextState == null) || sumRange(sums, used, index) >= 256000L)) {
								result.remove(pos);
								int last = pos - 1;
								final AppTimelineItem totalSegment = totalTraffic(pending.subList(used, index), true, Math.max(((AppTimelineItem) pending.get(index - 1)).getEnd(), seg.getStart()), networkState);
								final List<TimelineItem> head = result.subList(0, last + 1);
								if (addGapSegment(head, totalSegment.getStart())) {
									last++;
								}
								head.add(totalSegment);
								last++;
								pos = addGapSegment(head, seg.getEnd()) ? last + 1 : last;
								used = index;
							}
						} else if (seg.isAppStacked() && (pos == 0 || !result.get(pos - 1).isAppStacked())) {
							int end;
							for (end = pos + 1; end < result.size() && result.get(end).isAppStacked(); end++) {
							}
							final TimelineItem lastStacked = result.get(end - 1);
							index = indexAfter(pending, index, ((end == result.size() && nextState == null) ? 60000L : 0L) + lastStacked.getPaddedEnd());
							if (index > used && ((index == pending.size() && nextState == null) || sumRange(sums, used, index) >= 256000L)) {
								result.add(pos, totalTraffic(pending.subList(used, index), false, seg.getPaddedStart(), networkState));
								lastStacked.setPaddedEnd(Math.max(((AppTimelineItem) pending.get(index - 1)).getEnd(), lastStacked.getPaddedEnd()));
								used = index;
								pos = end + 1;
							} else {
								pos = end;
							}
							pos--;
						}
						
						// Stops as soon as every pending segment is placed.
						if (used == pending.size()) {
							break;
						}
					}
					if (used < pending.size()) {
						final int size = pending.size();
						final long rest = sumRange(sums, used, size);
						// Leftover pending follows the same rule as the empty case, timed at the
						// later of its last end and the last item's padded end, capped at the next
						// state.
						if ((!sameState && (nextState == null || rest >= (sameRoaming ? 51200L : 15360L))) || rest >= 256000L) {
							final long max = Math.max(((AppTimelineItem) pending.get(size - 1)).getEnd(), result.get(result.size() - 1).getPaddedEnd());
							final long end = (nextState != null) ? Math.min(max, nextState.timestamp) : max;
							final AppTimelineItem totalSegment = totalTraffic(pending.subList(used, size), true, end, networkState);
							addGapSegment(result, totalSegment.getStart());
							result.add(totalSegment);
							used = size;
						}
					}
				}
				// Placed segments are dropped from the front of pending; the rest carry over to
				// the next state's call.
				if (used == pending.size()) {
					pending.clear();
				} else {
					pending.subList(0, used).clear();
				}
			}
		}
		// Reversed so the newest item comes first.
		Collections.reverse(result);
		return result;
	}

	// Builds one segment per run of entries that lie close together, with gaps in between
	public static List buildSegments(List list, NetworkState networkState, List usageRanges) {
		assert networkState != null;
		// Sorts the caller's list in place; the merge below reads the sorted record at i - 1.
		Collections.sort(list, recordOrder);
		
		List segments = new ArrayList();
		Iterator it = list.iterator();
		while (it.hasNext()) {
			RangeEntry rangeEntry = (RangeEntry) it.next();
			segments.add(AppTimelineItem.fromRangeEntry(rangeEntry, networkState.isLimited(), networkState.roaming.isAbroad()));
		}
		
		if (!segments.isEmpty()) {
			// Merge segments that follow each other within the allowed gap
			int mergeIndex = 0;
			for (int i = 1; i < segments.size(); i++) {
				AppTimelineItem appSegment = (AppTimelineItem) segments.get(i);
				AppTimelineItem segment = (AppTimelineItem) segments.get(mergeIndex);
				
				// The gap is 300000 ms when the previous record's flag is set, else 60000 ms,
				// taken from the previous record rather than the merged segment. Example: kept
				// segment ends at 100000, flag clear, next starts at 150000; 150000 < 160000, so
				// it merges.
				long gap = Math.max(((RangeEntry) list.get(i - 1)).filter.isBackground() ? 300000L : 60000L, 60000L);
				if (appSegment.getStart() < gap + segment.getEnd()) {
					segment.mergeFrom(appSegment);
				} else {
					segments.set(++mergeIndex, appSegment);
				}
			}
			
			// Drops the slots left over after compaction.
			if (segments.size() > mergeIndex + 1) {
				segments.subList(mergeIndex + 1, segments.size()).clear();
			}
		}
		
		List result = new ArrayList();
		
		for (int i = 0; i < segments.size(); i++) {
			TimelineItem segment = (TimelineItem) segments.get(i);
			if (segment.getDuration() > 0L) {
				usageRanges.add(new TimeRange(segment.getStart(), TimelineResources.spanInMinutes(segment.getStart(), segment.getEnd())));
			}
			
			if (i > 0) {
				// Unlike addGapSegment, a gap item goes between every pair of segments, however
				// short.
				result.add(new TimelineItem(((AppTimelineItem) segments.get(i - 1)).getEnd(), segment.getStart()));
			}
			
			result.add(segment);
		}
		
		Collections.reverse(result);
		return result;
	}

	// Adds a gap that ends at the start of the last segment, unless that segment is a marker
	static void addLeadingGap(final List segments, final long start) {
		// Nothing is added for an empty list or a gap under 60000 ms. Example: last starts at
		// 200000; start 100000 adds a gap from 100000 to 200000, while start 150000 adds none.
		if (!segments.isEmpty()) {
			final TimelineItem last = (TimelineItem) segments.get(segments.size() - 1);
			if (!last.isSavingsStateChange() && !last.isStateChange() && !last.isAppInstallation()) {
				final long lastStart = last.getStart();
				if (lastStart >= 60000L + start) {
					segments.add(new TimelineItem(start, lastStart));
				}
			}
		}
	}

	public static Timeline buildSimpleTimeline(final Map networkEventsMap, final List list, final boolean includeAll) {
		return buildWithStrategy(TimelineBuilder.simpleStrategy, networkEventsMap, list, includeAll);
	}

	// Adds a gap from the end of the last segment when it is at least a minute long
	static boolean addGapSegment(final List segments, final long end) {
		// Returns whether a gap was added so callers can shift their indices. Example: with the
		// last item ending at 100000, end 160000 adds a gap and end 159999 does not.
		if (!segments.isEmpty()) {
			final long lastEnd = ((TimelineItem) segments.get(segments.size() - 1)).getEnd();
			if (end >= lastEnd + 60000L) {
				segments.add(new TimelineItem(lastEnd, end));
				return true;
			}
		}
		return false;
	}
}
