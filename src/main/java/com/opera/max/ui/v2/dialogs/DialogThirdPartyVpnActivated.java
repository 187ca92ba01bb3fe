/*
 * Tells the user that a third-party VPN became active, at most once per 15 minutes. It shows
 * either this dialog or a toast, depending on whether the user opted to hide the dialog.
 * showIfNeeded keeps the throttle in the static lastShownTime, shared by every call in the
 * process. onCreate builds the one-button dialog with a checkbox bound to hideThirdPartyVpnDialog.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.opera.max.R;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.BaseDialogActivity;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.ui.v2.SettingsHelper;
import com.opera.max.ui.v2.ToastUtils;
import com.opera.max.web.ThirdPartyVpnManager;

public class DialogThirdPartyVpnActivated extends BaseDialogActivity {
    /**
     * Elapsed-realtime milliseconds of the last dialog or toast. Zero means nothing has been shown
     * in this process, and the static field resets when the process restarts.
     */
    private static long lastShownTime;

    public static void showIfNeeded(Context context) {
        boolean show = false;

        ThirdPartyVpnManager tpvpnm = ThirdPartyVpnManager.getInstance();
        if (tpvpnm.isActive()) {
            boolean maxBlocked = SettingsHelper.getOption(context, SettingKey.CLIENT_DISCONNECTED);
            // Zero maps to Long.MAX_VALUE, so the first call passes the check. Example: last shown
            // at 1,000,000 ms and now 1,500,000 ms gives 500,000, below 900,000, so nothing is
            // shown.
            long elapsedTime = lastShownTime == 0 ? Long.MAX_VALUE :  SystemClock.elapsedRealtime() - lastShownTime;
            // shown at most once every 15 minutes
            show = !maxBlocked && (elapsedTime >= 900000L);
        }

        if (show) {
            AppSettings appSettings = AppSettings.getInstance(context);
            if (!appSettings.hideThirdPartyVpnDialog.getValue()) {
                DialogThirdPartyVpnActivated.launch(context);
            } else {
                ToastUtils.makeToast(context, context.getString(R.string.v2_third_party_vpn_toast_message)).show();
            }
            // The timestamp is updated for both the dialog and the toast, so either one starts a
            // new 15-minute window.
            lastShownTime = SystemClock.elapsedRealtime();
        }
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, DialogThirdPartyVpnActivated.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_dialog_modal_one_button);

        DialogHelper.setIcon(this, R.drawable.v2_logo);
        DialogHelper.setTitleAndSubtitle(this, R.string.v2_third_party_vpn_activated_title, R.string.v2_opera_max_disconnected);
        DialogHelper.showSeparator(this);
        DialogHelper.setMessage(this, R.string.v2_third_party_vpn_activated_message);

        AppSettings appSettings = AppSettings.getInstance(this);
        // The checkbox starts from the stored hide setting that showIfNeeded reads.
        DialogHelper.setCheckBox(this, appSettings.hideThirdPartyVpnDialog.getValue(), new VpnActivatedToggleListener(this));
        DialogHelper.setSingleButton(this, new OkListener(this));
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 removes the closing transition.
        overridePendingTransition(0, 0);
    }
}
