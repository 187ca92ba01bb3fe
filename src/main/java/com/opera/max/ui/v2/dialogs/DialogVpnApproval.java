/*
 * Asks the user to approve the VPN before connecting, building on VpnPermissionActivity. Skip just
 * closes. Connect calls requestVpnPermission, and the result arrives in onVpnDecided, which closes
 * only on approval so a refusal leaves the dialog up. A checkbox writes the
 * dontShowVpnApprovalOnReboot setting and shows a warning while it is checked.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.opera.max.R;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.PrefBoolean;
import com.opera.max.web.VpnPermissionActivity;

public class DialogVpnApproval extends VpnPermissionActivity {

    public DialogVpnApproval() {
        super(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An outside tap cannot dismiss the dialog without a choice being made.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.v2_dialog_vpn_approval);

        CheckBox checkBox = (CheckBox)findViewById(R.id.v2_dialog_vpn_approval_checkbox);
        final View warning = findViewById(R.id.v2_dialog_vpn_approval_warning);

        final PrefBoolean dontShow = AppSettings.getInstance(this).dontShowVpnApprovalOnReboot;

        checkBox.setChecked(dontShow.getValue());
        // Warning visibility starts in line with the stored value, and the listener below keeps
        // the two in step on every toggle.
        warning.setVisibility(dontShow.getValue() ? View.VISIBLE : View.GONE);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dontShow.setValue(true);
                    warning.setVisibility(View.VISIBLE);
                } else {
                    dontShow.setValue(false);
                    warning.setVisibility(View.GONE);
                }
            }
        });

        View btnSkip = findViewById(R.id.v2_dialog_vpn_approval_button_skip);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View btnConnect = findViewById(R.id.v2_dialog_vpn_approval_button_connect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome is delivered later through onVpnDecided rather than returned here.
                requestVpnPermission();
            }
        });
    }

    @Override
    public final void onVpnDecided(boolean ok) {
        if (ok) {
            finish();
        }
    }

    public static void launch(Context context) {
        context.startActivity(new Intent(context, DialogVpnApproval.class));
    }
}
