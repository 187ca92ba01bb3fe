/*
 * Shows a dark two-button dialog inviting the user to discover and enable the app. Cancel closes
 * it through OkListener and the enable button goes to PreinstallEnableListener.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.opera.max.R;
import com.opera.max.ui.v2.BaseDialogActivity;

public class DialogPreinstallDiscovery extends BaseDialogActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, DialogPreinstallDiscovery.class);
        // NEW_TASK allows launching from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_dialog_modal_dark_two_buttons);
        // Touches outside the window do not finish the activity, so a stray tap cannot dismiss the
        // prompt.
        setFinishOnTouchOutside(false);

        // The message resource is shown as plain text, with no format arguments applied.
        String formatText = getString(R.string.v2_dialog_discover_opera_max_msg);

        DialogHelper.setIcon(this, R.drawable.v2_icon);
        DialogHelper.setTitle(this, R.string.v2_dialog_discover_opera_max_title);
        DialogHelper.showSeparator(this);
        DialogHelper.setMessageText(this, formatText);

        DialogHelper.setFirstButton(this, android.R.string.cancel, new OkListener(this));
        DialogHelper.setSecondButton(this, R.string.v2_enable, new PreinstallEnableListener(this));
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 removes the closing transition.
        overridePendingTransition(0, 0);
    }
}
