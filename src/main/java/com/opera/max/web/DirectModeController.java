/*
 * Decides whether direct mode applies and tells one DirectModeListener whenever an input to that
 * decision may have changed. start() registers four listeners: direct-mode settings, app settings,
 * connectivity and charge-up. Each of them only forwards to the listener, and stop() clears the
 * listener and unregisters all four. shouldDirect() and computeFlags() evaluate the state on
 * demand from the VPN_DIRECT_MODE setting, the active network, the free-network option and the
 * remaining charge-up time.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.NetworkInfo;

import com.opera.max.interop.bridge.DirectListener;
import com.opera.max.interop.bridge.DirectModeSettings;
import com.opera.max.interop.bridge.DirectOption;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.NoOpSettingListener;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.vpn.NetworkMonitor;

public final class DirectModeController {

	/**
	 * Target of onDirectModeChanged. It is null until start() and again after stop(), and every
	 * forwarding listener checks it before calling.
	 */
	DirectModeListener listener;
	private final Context context;
	private final ConnectivityMonitor connectivityMonitor;

	private final NetworkChangeListener networkListener;
	private final DirectListener interopListener;
	private final NoOpSettingListener uiListener;
	private final ChargeUpListener chargeListener;

	public DirectModeController(Context context2) {
		// Forwards every network change without filtering by type, since the network affects both
		// the missing-network and the free-network checks.
		this.networkListener = new NetworkChangeListener() {

			@Override
			public final void onNetworkChanged(NetworkInfo networkInfo) {
				if (listener != null) {
					listener.onDirectModeChanged();
				}
			}

		}
		;
		this.interopListener = new DirectListener() {

			@Override
			public final void onOptionChanged(DirectOption option) {
				// Only the free-network option takes part in the decision, so changes to other
				// options are ignored.
				if (option == DirectOption.DIRECT_ON_FREE_NETWORK && listener != null) {
					listener.onDirectModeChanged();
				}

			}

		}
		;
		this.uiListener = new NoOpSettingListener() {

			@Override
			public final void onOptionChanged(SettingKey settingKey, boolean b) {
				// The new boolean value is not used here; shouldDirect() and computeFlags() read
				// the setting again when they run.
				if (settingKey == SettingKey.VPN_DIRECT_MODE && listener != null) {
					listener.onDirectModeChanged();
				}

			}

		}
		;
		this.chargeListener = new ChargeUpListener() {

			@Override
			public final void onChargeStateChanged() {
				if (listener != null) {
					listener.onDirectModeChanged();
				}

			}

		}
		;
		// Keeping the application context avoids holding on to a possibly shorter-lived caller
		// context.
		this.context = context2.getApplicationContext();
		this.connectivityMonitor = ConnectivityMonitor.getInstance(context2);
	}

	/**
	 * True when every bit of flag2 is also set in flag1. For example, hasFlag(0x3, 0x2) is true
	 * and hasFlag(0x1, 0x2) is false. This matches the bits built by computeFlags().
	 */
	public static boolean hasFlag(byte flag1, byte flag2) {
		return (flag1 & flag2) == flag2;
	}

	private boolean isDirectModeOn() {
		return AppSettings.getInstance(this.context).getOption(SettingKey.VPN_DIRECT_MODE);
	}

	private boolean isNetworkMissing() {
		return this.connectivityMonitor.activeNetwork == null;
	}

	/**
	 * True only when a network is active, it is not a mobile type, and the DIRECT_ON_FREE_NETWORK
	 * option is set. With no active network it is false.
	 */
	private boolean isDirectOnFreeNetwork() {
		NetworkInfo networkInfo = this.connectivityMonitor.activeNetwork;
		boolean b;

		if (networkInfo == null) {
			b = false;
		} else if (DirectModeSettings.getInstance(this.context).getOption(DirectOption.DIRECT_ON_FREE_NETWORK)
				&& !NetworkMonitor.isMobileType(networkInfo.getType())) {
			b = true;
		} else {
			b = false;
		}

		return b;
	}

	/**
	 * Maps the charge-up remaining time to a ChargeLevel. Being out of charge is one of the
	 * conditions shouldDirect() accepts.
	 */
	private boolean isChargingUp() {
		ChargeLevel chargeLevel = ChargeLevel.levelFromMillis(ChargeUpManager.getInstance(this.context).getRemainingTime());
		return chargeLevel.isOutOfCharge();
	}

	public final void stop() {
		listener = null;
		ChargeUpManager.getInstance(this.context).removeListener(this.chargeListener);
		this.connectivityMonitor.removeListener(this.networkListener);
		AppSettings.getInstance(this.context).removeListener(this.uiListener);
		DirectModeSettings.getInstance(this.context).removeListener(this.interopListener);
	}

	/**
	 * The listener is assigned before any registration, so a callback that arrives during
	 * registration already reaches it. stop() unregisters in the reverse order.
	 */
	public final void start(DirectModeListener directModeListener) {
		listener = directModeListener;
		DirectModeSettings.getInstance(this.context).addListener(this.interopListener);
		AppSettings.getInstance(this.context).addListener(this.uiListener);
		this.connectivityMonitor.addListener(this.networkListener);
		ChargeUpManager.getInstance(this.context).addListener(this.chargeListener);
	}

	/**
	 * Returns false whenever the VPN_DIRECT_MODE setting is on. Otherwise it returns true if there
	 * is no network, the charge has run out, or the active network is non-mobile with the
	 * free-network option set. For example, with the setting off and a non-mobile network with the
	 * option on, the result is true.
	 */
	public final boolean shouldDirect() {
		boolean result = true;

		if (isDirectModeOn()) {
			result = false;
		} else if (!(isNetworkMissing() || isChargingUp() || isDirectOnFreeNetwork())) {
			result = false;
		}

		return result;
	}

	/**
	 * Encodes the same conditions shouldDirect() checks: 0x1 means no network, 0x2 a free network,
	 * and 0x4 out of charge. The result is 0 when VPN_DIRECT_MODE is on, and non-zero exactly when
	 * shouldDirect() is true. For example, no network while out of charge gives 0x5, because the
	 * free-network check is false without a network.
	 */
	public final byte computeFlags() {
		byte result = 0;

		byte flags = result;
		if (!isDirectModeOn()) {
			if (isNetworkMissing()) {
				flags = (byte)(flags | 0x1);
			}

			if (isDirectOnFreeNetwork()) {
				flags = (byte)(flags | 0x2);
			}

			result = flags;
			if (isChargingUp()) {
				result = (byte)(flags | 0x4);
			}
		}

		return result;
	}

}
