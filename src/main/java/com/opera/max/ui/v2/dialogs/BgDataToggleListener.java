package com.opera.max.ui.v2.dialogs;

import android.widget.CompoundButton;

import com.opera.max.ui.v2.AppSettings;

/**
 * The "don't show again" box of DialogBgDataRestricted: later restrictions give a toast instead.
 */
final class BgDataToggleListener implements CompoundButton.OnCheckedChangeListener {
    final DialogBgDataRestricted activity;

    BgDataToggleListener(DialogBgDataRestricted activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saved on every change, so unchecking the box brings the dialog back for later
        // restrictions.
        AppSettings.getInstance(activity).hideBgDataDialog.setValue(isChecked);
    }
}
