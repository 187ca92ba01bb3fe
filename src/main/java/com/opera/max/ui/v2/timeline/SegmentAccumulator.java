/*
 * Collects what happened between pairs of network states and later writes it into a timeline item
 * list. create yields an accumulator only when the two states carry different, non-null limits,
 * and that accumulator then holds a single savings-state event. Otherwise update tracks turbo and
 * roaming state changes plus a pending Wi-Fi span, and setItems adds item lists while dropping
 * those tracked changes. fill emits everything into the caller's list, inserting TimelineBuilder
 * gap segments before the pieces, and hasItems tells whether anything besides the Wi-Fi span would
 * be emitted.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.NetworkState;
import com.opera.max.web.RoamingState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class SegmentAccumulator {
	/**
	 * True when assertions are disabled for TimelineBuilder, so the checks below run only when
	 * they are enabled.
	 */
	private static final boolean assertionsOff = !TimelineBuilder.class.desiredAssertionStatus();
	private List items;
	private TimeSpan pending;
	private ScrollState turbo;
	private SegmentFlags roaming;
	private NetworkEvent stacked;

	SegmentAccumulator() {}

	SegmentAccumulator(byte unused) {
		this();
	}

	public static SegmentAccumulator create(NetworkState state1, NetworkState state2) {
		// Limits are compared by reference; a null limit on either side, or the same limit object
		// on both, gives null instead of an accumulator.
		if (state1.limit == null || state2.limit == null || state1.limit == state2.limit) { return null; }
		SegmentAccumulator accumulator = new SegmentAccumulator();
		// The event takes state1's time and limit, and is active only when state2 has the VPN
		// active and state1's limit is enabled.
		accumulator.stacked = new NetworkEvent(state1.timestamp, state1.limit, state2.vpnActive && state1.limit.isEnabled());
		return accumulator;
	}

	private boolean hasRoaming() {
		return this.roaming != null && this.roaming.open;
	}

	private boolean hasTurbo() {
		return this.turbo != null && this.turbo.visible;
	}

	public final void update(NetworkState state1, NetworkState state2, boolean noPending) {
		// The first call creates the turbo record only when ScrollState.differs reports a change
		// in vpnActive between the two states; later calls set visible false when differs returns
		// true for the recorded side against state2, and true when it returns false.
		if (this.turbo == null) {
			if (ScrollState.differs(state1.vpnActive, state2.vpnActive)) {
				this.turbo = new ScrollState(state1.timestamp, state1.vpnActive, state1.isLimited());
			} else {
				this.turbo = null;
			}
		} else {
			ScrollState turbo = this.turbo;
			boolean equal = ScrollState.differs(!turbo.leftOpen, state2.vpnActive);
			if (equal && turbo.visible) {
				turbo.visible = false;
			} else if (!equal && !turbo.visible) {
				turbo.visible = true;
			}
		}
		// Roaming follows the same pattern with SegmentFlags.canMerge, comparing the recorded home
		// or abroad side against state2's roaming state and toggling open.
		if (this.roaming == null) {
			if (SegmentFlags.canMerge(state1.roaming, state2.roaming)) {
				this.roaming = new SegmentFlags(state1.timestamp, state1.roaming.isAbroad(), state1.isLimited());
			} else {
				this.roaming = null;
			}
		} else {
			SegmentFlags flags = this.roaming;
			boolean visible = SegmentFlags.canMerge(flags.stacked? RoamingState.ROAMING_HOME : RoamingState.ROAMING_ABROAD, state2.roaming);
			if (visible && flags.open) {
				flags.open = false;
			} else if (!visible && !flags.open) {
				flags.open = true;
			}
		}
		// With noPending set, the Wi-Fi span is neither started nor grown.
		if (!noPending) {
			if (this.pending == null) {
				if (state2.carrier.isWifi()) {
					this.pending = new TimeSpan(state2.timestamp, state1.timestamp);
				} else {
					this.pending = null;
				}
			} else {
				TimeSpan pending = this.pending;
				if (state2.carrier.isWifi()) {
					// The span grows backward: its start moves to state2's time and length gains
					// the gap, e.g. state1 at 500 and state2 at 300 add 200.
					pending.start = state2.timestamp;
					pending.length += (state1.timestamp - state2.timestamp);
				}
			}
		}
	}

	public final void setItems(List items) {
		// An empty list changes nothing; a non-empty one discards the tracked turbo, roaming and
		// pending records, so they never reach fill.
		if (!items.isEmpty()) {
			this.turbo = null;
			this.roaming = null;
			this.pending = null;
			if (this.items == null) {
				this.items = new ArrayList();
			}
			TimelineBuilder.addGapSegment(this.items, ((TimelineItem)items.get(0)).getEnd());
			this.items.addAll(items);
		}
	}

	public final void fill(List items, boolean noPending) {
		if (this.stacked != null) {
			// A savings-state event excludes every other record, so only a gap and that one
			// segment are written.
			if (!assertionsOff && hasItems()) { throw new AssertionError(); }
			TimelineBuilder.addGapSegment(items, this.stacked.getTime());
			items.add(new SavingsStateChangeSegment(this.stacked.getTime(), this.stacked.getNetworkType(), this.stacked.getActive()));
		} else {
			if (this.items != null) {
				TimelineBuilder.addGapSegment(items, ((TimelineItem)this.items.get(0)).getEnd());
				items.addAll(this.items);
			}

			List states = new ArrayList();
			if (hasRoaming()) {
				states.add(new StateChangeSegment(this.roaming.time, NetworkMode.ROAMING, this.roaming.stacked, this.roaming.visible));
			}
			if (hasTurbo()) {
				StateChangeSegment state = new StateChangeSegment(this.turbo.start, NetworkMode.TURBO, this.turbo.leftOpen, this.turbo.rightOpen);
				// When roaming is earlier than turbo, turbo goes first, so the two state segments
				// run from the latest start to the earliest.
				if (!states.isEmpty() && this.roaming.time < this.turbo.start) {
					states.add(0, state);
				} else {
					states.add(state);
				}
			}

			// The Wi-Fi span is emitted only when items were also set, a span exists and noPending
			// is false.
			boolean hasPending = this.items != null && this.pending != null && !noPending;
			if (!hasPending) {
				Iterator it = states.iterator();
				while (it.hasNext()) {
					TimelineItem i = (TimelineItem)it.next();
					TimelineBuilder.addGapSegment(items, i.getStart());
					items.add(i);
				}
			} else {
				TimeSpan pending = this.pending;
				WifiUsageSegment wifi = new WifiUsageSegment(pending.start, pending.end, pending.length);
				// With a Wi-Fi segment, a state segment that ends at or before the Wi-Fi start
				// follows it; otherwise the state goes first, with a gap before it only if it
				// starts at or after the Wi-Fi end.
				if (states.isEmpty()) {
					items.add(wifi);
				} else if (states.size() == 1) {
					TimelineItem s1 = (TimelineItem)states.get(0);
					if (s1.getEnd() <= wifi.getStart()) {
						items.add(wifi);
						items.add(s1);
					} else {
						if (s1.getStart() >= wifi.getEnd()) {
							TimelineBuilder.addGapSegment(items, s1.getEnd());
						}
						items.add(s1);
						items.add(wifi);
					}
				} else {
					// Only roaming and turbo can be added, so states holds exactly two here.
					if (!assertionsOff && states.size() != 2) { throw new AssertionError(); }
					TimelineItem s1 = (TimelineItem)states.get(0);
					TimelineItem s2 = (TimelineItem)states.get(1);
					if (s1.getEnd() <= wifi.getStart()) {
						items.add(wifi);
						items.add(s1);
						TimelineBuilder.addGapSegment(items, s2.getEnd());
						items.add(s2);
					} else {
						if (s1.getStart() >= wifi.getEnd()) {
							TimelineBuilder.addGapSegment(items, s1.getEnd());
						}
						items.add(s1);
						if (s2.getEnd() <= wifi.getStart()) {
							items.add(wifi);
							items.add(s2);
						} else {
							if (s2.getStart() >= wifi.getEnd()) {
								TimelineBuilder.addGapSegment(items, s2.getEnd());
							}
							items.add(s2);
							items.add(wifi);
						}
					}
				}
			}
		}
	}

	public final boolean hasItems() {
		return hasRoaming() || hasTurbo() || this.items != null;
	}
}
