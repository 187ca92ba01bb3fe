/*
 * Shows a one-button modal dialog with icon, title, a disconnected subtitle and a message about a
 * third-party VPN, closed through OkListener.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.opera.max.R;
import com.opera.max.ui.v2.BaseDialogActivity;

public class DialogDisableThirdPartyVpn extends BaseDialogActivity {

    public static void launch(Context context) {
        // No NEW_TASK flag is set here, so the context must be an Activity; starting an activity
        // from a non-Activity context without that flag fails.
        Intent intent = new Intent(context, DialogDisableThirdPartyVpn.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_dialog_modal_one_button);

        DialogHelper.setIcon(this, R.drawable.v2_logo);
        DialogHelper.setTitleAndSubtitle(this, R.string.v2_third_party_vpn_title, R.string.v2_opera_max_disconnected);
        DialogHelper.setMessage(this, R.string.v2_third_party_vpn_message);

        DialogHelper.setSingleButton(this, new OkListener(this));
    }
}
