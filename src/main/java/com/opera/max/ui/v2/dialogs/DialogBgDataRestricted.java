/*
 * Shows a modal dialog saying background data is restricted, or a toast instead when the user has
 * chosen to hide that dialog. showIfRestricted is the entry point: it does nothing while the
 * CLIENT_DISCONNECTED option is set, and otherwise lets the hideBgDataDialog setting choose
 * between launch and showToast. launch adds a boolean extra when the settings package is in the
 * foreground. onCreate reads that extra, together with whether a data-settings intent exists, to
 * pick a one-button or two-button layout.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.opera.max.R;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.BaseDialogActivity;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.ui.v2.SettingsHelper;
import com.opera.max.ui.v2.ToastUtils;
import com.opera.max.util.StringUtils;
import com.opera.max.web.ForegroundAppPoller;
import com.opera.max.web.SettingsIntents;

public class DialogBgDataRestricted extends BaseDialogActivity {

    public static void showIfRestricted(Context context) {
        // While the client-disconnected option is true, neither the dialog nor the toast appears.
        if (!SettingsHelper.getOption(context, SettingKey.CLIENT_DISCONNECTED)) {
            AppSettings appSettings = AppSettings.getInstance(context);
            if (!appSettings.hideBgDataDialog.getValue()) {
                launch(context);
            } else {
                showToast(context);
            }
        }
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, DialogBgDataRestricted.class);
        // NEW_TASK lets callers start the dialog from a non-Activity context, such as a service or
        // the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extra is set only when the top package equals the settings package name exactly; a
        // null top package compares unequal and leaves it unset.
        if (StringUtils.areEqual(ForegroundAppPoller.getTopPackage(context), "com.android.settings"))
            intent.putExtra("android.settings.visible", true);
        context.startActivity(intent);
    }

    public static void showToast(Context context) {
        ToastUtils.makeToast(context, context.getString(R.string.v2_bd_toast_message)).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing intent or a missing extra both read as false.
        final boolean showSettingsToggle = getIntent() != null && getIntent().getBooleanExtra("android.settings.visible", false);
        final Intent dataSettingsIntent = SettingsIntents.getDataSettingsIntent(this);
        // Example: extra true gives one button even if a settings intent exists; extra false with
        // a null intent gives one button; extra false with an intent gives two.
        final boolean oneButton = showSettingsToggle || dataSettingsIntent == null;

        if (oneButton)
            setContentView(R.layout.v2_dialog_modal_one_button);
        else
            setContentView(R.layout.v2_dialog_modal_two_buttons);

        DialogHelper.setIcon(this, R.drawable.v2_logo);
        DialogHelper.setTitleAndSubtitle(this, R.string.v2_bd_restricted, R.string.v2_opera_max_disconnected);
        DialogHelper.showSeparator(this);
        DialogHelper.setMessage(this, R.string.v2_bd_message);

        AppSettings appSettings = AppSettings.getInstance(this);
        // The checkbox starts from the stored hideBgDataDialog value, the same setting
        // showIfRestricted reads to choose between dialog and toast.
        DialogHelper.setCheckBox(this, appSettings.hideBgDataDialog.getValue(), new BgDataToggleListener(this));

        if (oneButton) {
            DialogHelper.setSingleButton(this, new OkListener(this));
        } else {
            DialogHelper.setFirstButton(this, R.string.v2_go_to_settings, new OpenSettingsListener(this, dataSettingsIntent));
            DialogHelper.setSecondButton(this, android.R.string.ok, new OkListener(this));
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 removes the transition animation when the dialog closes.
        overridePendingTransition(0, 0);
    }
}
