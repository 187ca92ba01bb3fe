package com.opera.max.ui.v2.dialogs;

import android.widget.CompoundButton;

import com.opera.max.ui.v2.AppSettings;

/**
 * The "don't show again" box of DialogThirdPartyVpnActivated: later activations give a toast
 * instead.
 */
final class VpnActivatedToggleListener implements CompoundButton.OnCheckedChangeListener {
    final DialogThirdPartyVpnActivated activity;

    VpnActivatedToggleListener(DialogThirdPartyVpnActivated activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saved on every change, so unchecking the box brings the dialog back for later
        // activations.
        AppSettings.getInstance(activity).hideThirdPartyVpnDialog.setValue(isChecked);
    }
}
