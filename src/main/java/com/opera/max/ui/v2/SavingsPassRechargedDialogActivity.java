/*
 * Shows a modal savings pass dialog with an icon, a title, two message lines and Share and OK
 * buttons. The extra_max_out extra chooses between the maxed-out texts and the success texts. Once
 * the recharged flag is set, the next onResume closes the dialog.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.dialogs.DialogHelper;

public class SavingsPassRechargedDialogActivity extends BaseDialogActivity {

    /**
     * Package-visible so other code can set it; within this class only onResume reads it.
     */
    boolean recharged;

    public static void launch(Context context, boolean isMaxedOut) {
        Intent intent = new Intent(context, SavingsPassRechargedDialogActivity.class);
        intent.putExtra("extra_max_out", isMaxedOut);
        context.startActivity(intent);
    }

    @Override
    @SuppressWarnings("ResourceType")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // An absent extra reads as false, so the success texts are shown.
        boolean savingsPassMaxedOut = intent.getBooleanExtra("extra_max_out", false);

        setContentView(R.layout.v2_dialog_modal_app_pass_two_buttons);

        final ImageView dlgIcon = (ImageView) findViewById(R.id.v2_app_pass_dialog_content_icon);
        dlgIcon.setImageResource(R.drawable.v2_savings_pass_icon_88x88);

        if (savingsPassMaxedOut) {
            DialogHelper.setTitle(this, R.string.v2_savings_pass_maxed_out_dialog_title);
            TextView messageView = (TextView) findViewById(R.id.v2_dialog_message);
            messageView.setText(R.string.v2_savings_pass_maxed_out_dialog_message_1);
            TextView messageView2 = (TextView) findViewById(R.id.v2_dialog_message_2);
            messageView2.setText(R.string.v2_savings_pass_maxed_out_dialog_message_2);
        } else {
            DialogHelper.setTitle(this, R.string.v2_savings_pass_success_dialog_title);
            TextView messageView = (TextView) findViewById(R.id.v2_dialog_message);
            messageView.setText(R.string.v2_savings_pass_success_dialog_message_1);
            TextView messageView2 = (TextView) findViewById(R.id.v2_dialog_message_2);
            messageView2.setText(R.string.v2_savings_pass_success_dialog_message_2);
        }

        DialogHelper.showSeparator(this);

        // "Share" button
        DialogHelper.setFirstButton(this, R.string.v2_label_share,
                new SharePassChargedListener(this));
        // "OK" button
        DialogHelper.setSecondButton(this, android.R.string.ok, new OkSharePassChargedListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A resume after the flag was set, such as on returning from another screen, closes the
        // dialog instead of showing it again.
        if (recharged) {
            finish();
        }
    }
}
