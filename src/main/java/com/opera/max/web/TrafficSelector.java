/*
 * Decides whether a RangeEntry's record passes a filter on uid, carrier list, secure flag, app
 * state and the foreground/background flags. The static helpers treat a null selector as accepting
 * everything, with the same defaults as the no-argument constructor apart from the uid.
 */
package com.opera.max.web;

import com.opera.max.util.ByteFormatter;

public final class TrafficSelector {
	public final int uid;
	public final boolean requireForeground;
	public final boolean requireBackground;
	public final boolean requireSecure;
	public final CarrierType[] hosts;
	public final RoamingState[] domains;
	public final AppState scope;

	/**
	 * A uid of -3 skips the uid test; both flag options are allowed and the scope is ANY.
	 */
	public TrafficSelector() {
		this(-3, true, true, false, null,
				null);
	}

	public TrafficSelector(int targetUid, boolean allowForeground, boolean allowBackground, boolean checkSecure,
			CarrierType[] targetHosts, AppState targetScope) {
		uid = targetUid;
		requireForeground = allowForeground;
		requireBackground = allowBackground;
		requireSecure = checkSecure;
		// An empty array is stored as null, so it means no carrier restriction rather than
		// rejecting every record.
		hosts = targetHosts != null && targetHosts.length == 0 ? null
				: targetHosts;
		domains = null;
		// A null scope becomes ANY, so AppState.matches never sees null from a constructed
		// selector.
		scope = targetScope == null ? AppState.ANY : targetScope;
	}

	public static int uidOf(TrafficSelector selector) {
		return selector == null ? -3
				: selector.uid;
	}

	public static TrafficSelector forUid(int target,
			CarrierType[] targetHosts) {
		return new TrafficSelector(target, true, true, false,
				targetHosts, AppState.ANY);
	}

	public static TrafficSelector forHosts(CarrierType[] targetHosts) {
		return new TrafficSelector(-3, true, true, false,
				targetHosts, AppState.ANY);
	}

	public static TrafficSelector forHostsSecure(CarrierType[] targetHosts,
			boolean checkSecure) {
		return new TrafficSelector(-3, true, true,
				checkSecure, targetHosts, AppState.ANY);
	}

	public static boolean matches(TrafficSelector selector, RangeEntry usage) {

		// A null selector accepts every entry.
		if (selector == null) {
			return true;
		}
		// The record's isBackground() holds whether its uid was the app in front.
		if ((selector.uid != -3 && selector.uid != usage.filter.getUid())
				|| (selector.hosts != null && !ByteFormatter.contains(selector.hosts,
						usage.filter.getCarrier()))
				|| (selector.domains != null && !ByteFormatter.contains(
						selector.domains, usage.filter.getRoaming()))
				|| (selector.requireSecure && !usage.filter.hasFirstFlag())
				|| !AppState.matches(selector.scope, usage.filter
						.isBackground())
				|| ((!selector.requireForeground || !usage.filter.hasSecondFlag()) && (!selector.requireBackground || usage.filter
						.hasSecondFlag()))) {
			// The final test passes only if requireForeground is set and the record has its second
			// flag, or requireBackground is set and the record lacks it; with both options false
			// every entry is rejected.
			return false;
		}

		return true;
	}

	public static boolean requiresForeground(TrafficSelector selector) {
		return selector == null || selector.requireForeground;
	}

	public static boolean requiresBackground(TrafficSelector selector) {
		return selector == null || selector.requireBackground;
	}

	public static boolean requiresSecure(TrafficSelector selector) {
		return selector == null ? false : selector.requireSecure;
	}

	public static CarrierType[] getHosts(TrafficSelector selector) {
		return selector == null ? null : selector.hosts;
	}

	public static RoamingState[] getDomains(TrafficSelector selector) {
		return selector == null ? null : selector.domains;
	}

	public static AppState getScope(TrafficSelector selector) {
		return selector == null ? AppState.ANY : selector.scope;
	}
}
