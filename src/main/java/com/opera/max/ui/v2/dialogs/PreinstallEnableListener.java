package com.opera.max.ui.v2.dialogs;

import android.view.View;

import com.opera.max.web.NotificationIntents;

/**
 * "Enable" on DialogPreinstallDiscovery: opens the main screen, then closes the dialog.
 */
final class PreinstallEnableListener implements View.OnClickListener {
    final DialogPreinstallDiscovery activity;

    PreinstallEnableListener(DialogPreinstallDiscovery activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The main screen starts before the dialog finishes, so the user goes straight to it.
        activity.startActivity(NotificationIntents.createMainIntent(activity));
        activity.finish();
    }
}
