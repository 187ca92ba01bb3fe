/*
 * Hosts DeviceBlockedDialogFragment in a dialog-styled activity that show starts from any Context.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class DialogDeviceBlockedActivity extends BaseDialogActivity {

    public static void show(Context caller) {
        caller.startActivity(new Intent(caller, DialogDeviceBlockedActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tag lookup keeps out a second copy when the activity is recreated and the fragment
        // manager has already restored the dialog.
        if (getFragmentManager().findFragmentByTag("DeviceBlockedDialogFragment") == null) {
            new DeviceBlockedDialogFragment().show(getFragmentManager(), "DeviceBlockedDialogFragment");
        }
    }
}
