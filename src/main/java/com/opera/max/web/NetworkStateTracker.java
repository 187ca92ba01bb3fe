/*
 * Holds the current NetworkState and keeps it up to date. The constructor reads the active
 * network, the remaining charge-up time and the VPN status. Each of the three on-methods replaces
 * the state only when the part it covers differs, then reports the new state to
 * WebTrafficManager.onStateChanged. All reads and updates are synchronized on the tracker, so the
 * owner callback runs while that lock is held.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.NetworkInfo;

import com.opera.max.util.TimeRange;
import com.opera.max.vpn.NetworkMonitor;

public final class NetworkStateTracker {
	private final WebTrafficManager owner;
	private final RoamingMonitor settings;

	private NetworkState state;

	public NetworkStateTracker(Context context, WebTrafficManager owner) {
		this.owner = owner;
		this.settings = RoamingMonitor.getInstance(context);

		NetworkInfo activeNetwork = ConnectivityMonitor.getInstance(context).activeNetwork;
		CarrierType carrier = NetworkClassifier.toCarrierType(activeNetwork);
		RoamingState roaming = resolveRoaming(activeNetwork);

		long usageRatio = ChargeUpManager.getInstance(context).getRemainingTime();
		ChargeLevel chargeLevel = ChargeLevel.levelFromMillis(usageRatio);
		ChargeUpNotifier chargeState = ChargeUpNotifier.forLevel(chargeLevel);

		VpnStateManager vpn = VpnStateManager.getInstance(context);
		boolean vpnActive = vpn.isVpnActive();

		this.state = new NetworkState(TimeRange.now(), carrier, roaming, chargeState, vpnActive);
	}

	private RoamingState resolveRoaming(NetworkInfo activeNetwork) {
		// For a mobile network the NetworkInfo roaming flag decides; for any other or missing
		// network, the stored roaming setting is converted instead.
		if (activeNetwork != null && NetworkMonitor.isMobileType(activeNetwork.getType())) {
			return (activeNetwork.isRoaming() ?
				RoamingState.ROAMING_ABROAD : RoamingState.ROAMING_HOME);
		} else {
			return NetworkClassifier.toRoamingState(settings.roamingState);
		}
	}

	public final synchronized NetworkState getState() {
		return state;
	}

	public final synchronized void onNetworkChanged(NetworkInfo network) {
		// A null network leaves the state unchanged rather than being treated as carrier other.
		if (network == null)
			return;

		CarrierType carrier = NetworkClassifier.toCarrierType(network);
		RoamingState roaming = resolveRoaming(network);

		if (carrier != state.carrier || roaming != state.roaming) {
			state = state.withCarrierAndRoaming(carrier, roaming);
			owner.onStateChanged(state);
		}
	}

	public final synchronized void onChargeStateChanged(ChargeUpNotifier limit) {
		if (limit != state.limit) {
			state = state.withLimit(limit);
			owner.onStateChanged(state);
		}
	}

	public final synchronized void onVpnChanged(boolean vpnActive) {
		if (vpnActive != state.vpnActive) {
			state = state.withVpnActive(vpnActive);
			owner.onStateChanged(state);
		}
	}
}
