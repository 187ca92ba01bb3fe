/*
 * Immutable snapshot of network conditions at a moment: carrier, roaming, charge-up state and
 * whether the VPN is on. Each with-method and copy build a new instance stamped with the current
 * time and keep the other fields. sameAs compares everything except the timestamp, so callers can
 * tell whether a change matters.
 */
package com.opera.max.web;

import com.opera.max.util.TimeRange;

public final class NetworkState {
	private static final boolean assertionsDisabled =
		!NetworkClassifier.class.desiredAssertionStatus();

	public final long timestamp;
	public final CarrierType carrier;
	public final RoamingState roaming;
	public final ChargeUpNotifier limit;
	public final boolean vpnActive;

	public NetworkState(long timestamp, CarrierType carrier, RoamingState roaming, ChargeUpNotifier limit, boolean vpnActive) {
		// With assertions on, null arguments fail here; otherwise they are replaced by the
		// defaults below, so the fields are never null.
		if (!assertionsDisabled &&
			(carrier == null || roaming == null || limit == null)) {
			throw new AssertionError();
		}

		this.timestamp = timestamp;
		this.carrier = (carrier == null ? CarrierType.CARRIER_OTHER : carrier);
		this.roaming = (roaming == null ? RoamingState.ROAMING_UNKNOWN : roaming);
		this.limit = (limit == null ? ChargeUpNotifier.NORMAL : limit);
		this.vpnActive = vpnActive;
	}

	public final NetworkState withCarrierAndRoaming(CarrierType carrier, RoamingState roaming) {
		return new NetworkState(TimeRange.now(), carrier, roaming, limit, vpnActive);
	}

	public final NetworkState withLimit(ChargeUpNotifier limit) {
		return new NetworkState(TimeRange.now(), carrier, roaming, limit, vpnActive);
	}

	public final NetworkState withVpnActive(boolean vpnActive) {
		return new NetworkState(TimeRange.now(), carrier, roaming, limit, vpnActive);
	}

	/**
	 * True while savings apply (record flag bit 1): the VPN is active and the charge is not used
	 * up.
	 */
	public final boolean isLimited() {
		return vpnActive && limit.isEnabled();
	}

	public final boolean sameAs(NetworkState other) {
		return (carrier == other.carrier) &&
			(roaming == other.roaming) &&
			(limit == other.limit) &&
			(vpnActive == other.vpnActive);
	}

	/**
	 * The copy gets the current time as its timestamp and keeps only the other four fields; clone
	 * does the same.
	 */
	public final NetworkState copy() {
		return new NetworkState(TimeRange.now(), carrier, roaming, limit, vpnActive);
	}

	@Override
	public final Object clone() {
		return copy();
	}
}
