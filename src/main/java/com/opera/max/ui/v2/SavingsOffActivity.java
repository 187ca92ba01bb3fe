/*
 * Shows a dialog screen when the VPN runs in direct mode, letting the user keep it or turn direct
 * mode off. When the screen is destroyed, it logs the outcome.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.opera.max.R;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.util.UserDecision;

public class SavingsOffActivity extends BaseVpnActivity {

    /**
     * Possibly launches {@link SavingsOffActivity} when VPN is in 'direct' mode
     * 
     * @param context Context
     * @return true if VpnDirect warning was launched, false if it was not needed
     */
    public static boolean launchIfVpnDirect(Context context) {
        // Starts the screen only while direct mode is set; the return value tells the caller
        // whether it was launched.
        if (AppSettings.getInstance(context).getOption(SettingKey.VPN_DIRECT_MODE)) {
            context.startActivity(new Intent(context, SavingsOffActivity.class));
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touches outside the dialog do not close it; the user must press a button or go back.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.v2_dialog_savings_off);

        ((Button) findViewById(R.id.v2_savings_off_button_keep))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SavingsOffActivity.this.finish();
                    }
                });

        ((Button) findViewById(R.id.v2_savings_off_button_enable))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Turning direct mode off makes onDestroy log ALLOWED.
                        AppSettings.getInstance(SavingsOffActivity.this).setOption(
                                SettingKey.VPN_DIRECT_MODE, false);
                        SavingsOffActivity.this.finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // The logged decision comes from the setting, not from the button pressed, so keep or back
        // with direct mode still on logs DENIED.
        boolean savingsDisabled = AppSettings.peekInstance().getOption(SettingKey.VPN_DIRECT_MODE);
        UsageEventLogger.logSavingsOffPageDisplayed(savingsDisabled ? UserDecision.DENIED : UserDecision.ALLOWED);
        super.onDestroy();
    }
}
