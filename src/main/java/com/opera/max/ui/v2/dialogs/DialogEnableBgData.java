/*
 * Asks the user to enable background data and offers a button that opens the system data settings
 * when an intent for them can be built.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.opera.max.R;
import com.opera.max.ui.v2.BaseDialogActivity;
import com.opera.max.web.SettingsIntents;

public class DialogEnableBgData extends BaseDialogActivity {

    public static void launch(Context context) {
        // No NEW_TASK flag is set, so callers pass an Activity context.
        Intent intent = new Intent(context, DialogEnableBgData.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent dataSettingsIntent = SettingsIntents.getDataSettingsIntent(this);
        // When no data-settings intent is available, only an OK button is shown, because there is
        // nothing for a settings button to open.
        final boolean oneButton = dataSettingsIntent == null;

        if (oneButton)
            setContentView(R.layout.v2_dialog_modal_one_button);
        else
            setContentView(R.layout.v2_dialog_modal_two_buttons);

        DialogHelper.setTitle(this, R.string.v2_bd_restricted);
        DialogHelper.setMessage(this, R.string.v2_enable_bd_to_connect_opera_max);

        if (oneButton) {
            DialogHelper.setSingleButton(this, new OkListener(this));
        } else {
            // Here the settings action is the second button and cancel the first, the reverse of
            // the order DialogBgDataRestricted uses.
            DialogHelper.setSecondButton(this, R.string.v2_go_to_settings, new OpenSettingsListener(this, dataSettingsIntent));
            DialogHelper.setFirstButton(this, android.R.string.cancel, new OkListener(this));
        }
    }
}
