/*
 * Shows a modal prompt asking the user to turn tethering off, with a cancel button and an action
 * button whose label and behavior are fixed once in onCreate. When the manager reports tethering
 * not enabled, or unable to tether now, the action opens the system tethering settings. Otherwise
 * it turns tethering off directly and hands over to the progress dialog. Both paths first disable
 * VPN direct mode.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.BaseVpnActivity;
import com.opera.max.ui.v2.SettingsHelper;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.TetheringManager;

public class DialogDisableTethering extends BaseVpnActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_dialog_modal_two_buttons);
        DialogViews.setImage(this, R.drawable.v2_icon_tethering);
        DialogViews.setupTitle(this);
        DialogViews.setMessage(this, getString(R.string.v2_disable_tethering_to_connect_opera_max), TextView.BufferType.NORMAL);
        DialogViews.setLeftButton(this, android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TetheringManager tetheringManager = TetheringManager.getInstance(this);
        // Captured as final so the click handler below acts on the same choice that picked the
        // button label, even if the tethering state changes while the dialog is open.
        final boolean goToSettings = !tetheringManager.isTetheringEnabled() || !tetheringManager.canTetherNow();

        DialogViews.setRightButton(this, goToSettings ? R.string.v2_go_to_settings : R.string.v2_disable, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsHelper.disableVpnDirectMode(v.getContext());
                if (goToSettings) {
                    TetheringManager.openTetheringSettings(v.getContext());
                } else {
                    TetheringManager.getInstance(v.getContext()).disableTethering();
                    // Starts the progress screen only if tethering still reads as enabled after
                    // the disable request.
                    DialogDisableTetheringProgress.launchIfTetheringOn(v.getContext());
                }
                finish();
            }
        });

        UsageEventLogger.logDisableTetheringDialogDisplayed();
    }

    public static void launch(Context context) {
        context.startActivity(new Intent(context, DialogDisableTethering.class));
    }
}
