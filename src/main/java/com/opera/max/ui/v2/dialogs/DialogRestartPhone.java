/*
 * Asks the user to restart the phone. The message's placeholder is replaced by a tappable FAQ
 * link. The device info the base activity collects is extended with brand and SIM carrier.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.BaseDialogActivity;
import com.opera.max.util.AnalyticsParam;

import java.util.Map;

public class DialogRestartPhone extends BaseDialogActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, DialogRestartPhone.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFinishOnTouchOutside(false);

        setContentView(R.layout.v2_dialog_modal_one_button);
        DialogHelper.setTitle(this, R.string.v2_dialog_restart_phone_title);
        TextView messageView = (TextView) findViewById(R.id.v2_dialog_message);

        String msgFormat = getString(R.string.v2_dialog_restart_phone_message);
        String faq_placeholder = "%1$s";
        // Only the first occurrence of the placeholder is found; if the string lacks one, indexOf
        // returns -1 and the plain message is shown as-is.
        int placeholderIndex = msgFormat.indexOf(faq_placeholder);
        assert (placeholderIndex >= 0);
        if (placeholderIndex >= 0) {
            SpannableStringBuilder ssb;
            ssb = new SpannableStringBuilder(msgFormat);
            String faq = getString(R.string.v2_faq);
            // Example: for the message "See %1$s." and FAQ text "FAQ", the index is 4, chars 4 to
            // 8 are replaced, giving "See FAQ.".
            ssb.replace(placeholderIndex, placeholderIndex + faq_placeholder.length(), faq);
            URLSpan urlSpan = new URLSpan("http://www.vendor.example/help/faq");
            // The span covers the inserted FAQ text, not the placeholder, because their lengths
            // differ; in the example it runs from 4 to 7.
            ssb.setSpan(urlSpan, placeholderIndex, placeholderIndex + faq.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageView.setText(ssb, TextView.BufferType.SPANNABLE);
            // Without LinkMovementMethod the link is drawn but taps on it do nothing.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            messageView.setText(msgFormat);
        }

        DialogHelper.setSingleButton(this, new OkListener(this));
    }

    @Override
    protected final Map getDeviceInfo() {
        // Adds to the map built by the base class, keeping its existing entries.
        Map dataMap = super.getDeviceInfo();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = "";
        // The carrier name is read only when the SIM is ready; otherwise an empty string is
        // stored, so the CARRIER key is always present.
        if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY)
            carrierName = tm.getSimOperatorName();
        dataMap.put(AnalyticsParam.BRAND.name(), Build.BRAND);
        dataMap.put(AnalyticsParam.CARRIER.name(), carrierName);
        return dataMap;
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 removes the closing transition.
        overridePendingTransition(0, 0);
    }
}
