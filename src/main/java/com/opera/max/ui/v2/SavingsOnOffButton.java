/*
 * Keeps a switch in step with whether traffic savings are on and lets the user turn them on or
 * off. The switch reads savings as on when the VPN is supported and the VPN_DIRECT_MODE setting is
 * off, and flipping it writes that setting. Listeners on settings, VPN state, VPN connection,
 * tethering and direct-mode changes all funnel into refreshState, which recomputes enabled and
 * checked without firing the user listener. applyVisibility must be called with SHOW to register
 * those listeners and with HIDE to remove them. A custom drawable state marks savings as paused
 * while the switch is on but traffic goes direct or the turbo service is unavailable.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.opera.max.R;
import com.opera.max.ui.v2.dialogs.DialogDisableTethering;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.ActionCallback;
import com.opera.max.web.DirectModeController;
import com.opera.max.web.DirectModeListener;
import com.opera.max.web.LooperCallback;
import com.opera.max.web.TaskCallback;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.VpnApprovalChecker;
import com.opera.max.web.VpnPermissionRequester;
import com.opera.max.web.VpnStateManager;

public class SavingsOnOffButton extends Switch implements UiMarker {
	/**
	 * Extra drawable state merged in by onCreateDrawableState while savingsPaused is true, so
	 * selectors can give the paused switch its own look.
	 */
	private static final int[] PAUSED_STATE_SET = { R.attr.state_savings_paused };

	private final NoOpSettingListener settingListener = new NoOpSettingListener() {
		@Override
		public final void onOptionChanged(SettingKey key, boolean value) {
			// Only these three keys affect enabled, checked or paused; changes to any other key
			// are ignored.
			switch (key) {
			case TURBO_SERVICE_AVAILABLE:
			case PERIODIC_GEOIP_CHECK_ENABLED:
			case VPN_DIRECT_MODE:
				refreshState();
				break;
			}
		}
	};

	private final LooperCallback vpnStateListener = new LooperCallback() {
		@Override
		public final void onLoop() {
			refreshState();
		}
	};

	private final ActionCallback vpnConnectionListener = new ActionCallback() {
		@Override
		public final void onAction() {
			refreshState();
		}
	};

	private final TaskCallback tetheringListener = new TaskCallback() {
		@Override
		public final void execute() {
			refreshState();
		}
	};

	private final DirectModeListener turboListener = new DirectModeListener() {
		@Override
		public final void onDirectModeChanged() {
			refreshState();
		}
	};

	private final OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener() {
		@Override
		public final void onCheckedChanged(CompoundButton button, boolean checked) {
			// Changes while disabled are ignored, so the setting is written only through an
			// enabled switch.
			if (!isEnabled()) return;
			// The setting is the inverse of the switch: checking it turns direct mode off, which
			// turns savings on.
			settingsManager.setOption(SettingKey.VPN_DIRECT_MODE, !checked);
			if (!checked) {
				UsageEventLogger.logVpnSavingsOffUserClick(button.getContext());
			} else {
				UsageEventLogger.logVpnSavingsOnUserClick();
			}
		}
	};

	AppSettings settingsManager;
	private TetheringManager tetheringManager;
	private DirectModeController turboManager;

	private String vpnNotSupportedMessage;
	private String geoIpBlockedMessage;
	private boolean savingsPaused;

	private VpnPermissionRequester vpnPreparation;

	public SavingsOnOffButton(Context context) {
		super(context);
		initialize();
	}

	public SavingsOnOffButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public SavingsOnOffButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		// Android's saved-state restore is turned off because refreshState derives the checked
		// state from live settings instead.
		setSaveEnabled(false);

		settingsManager = AppSettings.getInstance(getContext());
		tetheringManager = TetheringManager.getInstance(getContext());
		turboManager = new DirectModeController(getContext());
		vpnNotSupportedMessage = getResources().getString(
				R.string.v2_vpn_not_supported);
		geoIpBlockedMessage = getResources().getString(
				R.string.v2_savings_paused_while_geoip_blocked);

		// The listener is attached only after the first refreshState, so the initial state is
		// neither written back to settings nor logged as a click.
		refreshState();

		setOnCheckedChangeListener(checkedChangeListener);
	}

	final void refreshState() {
		if (VpnStateManager.getInstance(getContext()).isVpnSupported()) {
			boolean vpnApprovalNeeded = VpnApprovalChecker.needsVpnApproval(getContext());
			boolean blocked = settingsManager
					.getOption(SettingKey.PERIODIC_GEOIP_CHECK_ENABLED);
			boolean turboOn = settingsManager
					.getOption(SettingKey.VPN_DIRECT_MODE);
			boolean tethered = tetheringManager.isTetheringAvailable();

			// Example: with the geo-IP check enabled, enabled is false and so checked is false
			// too; with it off, the switch is on only when direct mode is off, tethering is
			// unavailable and no VPN approval is pending.
			boolean enabled = !blocked;
			boolean checked = enabled && !turboOn && !tethered && !vpnApprovalNeeded;

			setEnabled(enabled);
			setCheckedWithoutNotifyingListener(checked);
			// The paused state depends on the enabled and checked values just set, so it is
			// recomputed here and drawables refresh only when it changed.
			if (updatePausedState()) {
				refreshDrawableState();
			}
		} else {
			setCheckedWithoutNotifyingListener(false);
			setEnabled(false);
		}
	}

	private boolean updatePausedState() {
		// Without both managers it reports no change and leaves savingsPaused as it was.
		if (turboManager != null && settingsManager != null) {
			boolean directMode = turboManager.shouldDirect();
			boolean turboAvailable = settingsManager.getOption(SettingKey.TURBO_SERVICE_AVAILABLE);
			boolean paused = isEnabled() && isChecked() && (directMode || !turboAvailable);

			// Returns true only when paused flips, so callers redraw no more often than needed.
			if (paused != savingsPaused) {
				savingsPaused = paused;
				return true;
			}
		}
		return false;
	}

	private void setCheckedWithoutNotifyingListener(boolean checked) {
		// Detaching the listener keeps programmatic updates from writing VPN_DIRECT_MODE back or
		// logging a user click; the call still goes through the overridden setChecked.
		setOnCheckedChangeListener(null);
		setChecked(checked);
		setOnCheckedChangeListener(checkedChangeListener);
	}

	public final void applyVisibility(VisibilityAction action) {
		switch (action) {
		case SHOW:
			settingsManager.addListener(settingListener);
			VpnStateManager.getInstance(getContext()).addLooperCallback(vpnStateListener);
			VpnStateManager.getInstance(getContext()).addAction(vpnConnectionListener);
			tetheringManager.addListener(tetheringListener);
			turboManager.start(turboListener);
			// Refreshes once after registering, to pick up changes made while no listeners were
			// attached.
			refreshState();
			break;
		case HIDE:
			// Unregisters everything in the reverse order of SHOW.
			turboManager.stop();
			tetheringManager.removeListener(tetheringListener);
			VpnStateManager.getInstance(getContext()).removeAction(vpnConnectionListener);
			VpnStateManager.getInstance(getContext()).removeLooperCallback(vpnStateListener);
			settingsManager.removeListener(settingListener);
			break;
		}
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		updatePausedState();

		if (savingsPaused) {
			// One extra slot is reserved for the paused state merged in below.
			final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates(drawableState, PAUSED_STATE_SET);
			return drawableState;
		}
		return super.onCreateDrawableState(extraSpace);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled switch ignores taps, so on release a toast explains why: no VPN support, or
		// the geo-IP check; the event still reaches Switch afterwards.
		if (!isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
			if (!VpnStateManager.getInstance(getContext()).isVpnSupported()) {
				Toast.makeText(getContext(), vpnNotSupportedMessage, Toast.LENGTH_LONG).show();
			} else if (settingsManager.getOption(SettingKey.PERIODIC_GEOIP_CHECK_ENABLED)) {
				Toast.makeText(getContext(), geoIpBlockedMessage, Toast.LENGTH_LONG).show();
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void setChecked(boolean checked) {
		// Only a change from off to on is intercepted; turning off and repeating the current state
		// pass straight through.
		if (checked && checked != isChecked()) {
			// If the VPN still needs approval, the requester, when set, asks for permission and
			// the switch stays off until a later refresh.
			if (VpnApprovalChecker.needsVpnApproval(getContext())) {
				if (vpnPreparation != null) {
					vpnPreparation.requestVpnPermission();
				}
				return;
			} else if (tetheringManager.isTetheringAvailable()) {
				DialogDisableTethering.launch(getContext());
				return;
			}
		}

		super.setChecked(checked);
	}

	/**
	 * Optional; without it, a needed VPN approval leaves the switch off with no prompt.
	 */
	public void setVpnPreparation(VpnPermissionRequester vpnPreparation) {
		this.vpnPreparation = vpnPreparation;
	}
}
