/*
 * Dialog-style screen telling the user the device cannot run the VPN, with a tappable FAQ link in
 * its second line and a button that closes it; every start logs the device maker, model and SDK
 * level.
 */
package com.opera.max.ui.v2;

import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.UsageEventLogger;

public final class VpnNotSupportedActivity extends BaseVpnActivity {
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touches outside the dialog do not close it.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.v2_dialog_vpn_not_supported);

        // Line2, including a FAQ link:
        TextView line2TextView = (TextView) findViewById(R.id.v2_vpn_not_supported_line2);
        String line2 = getString(R.string.v2_vpn_not_supported_line2);
        // The string carries a %1$s placeholder, which is replaced below by the FAQ label rather
        // than formatted.
        int marker = line2.indexOf("%1$s");
        assert marker >= 0;

        if (marker >= 0) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(line2);
            String faq = getString(R.string.v2_faq);
            // 4 is the length of the placeholder, so the link span that follows covers exactly the
            // inserted label.
            ssb.replace(marker, marker + 4, faq);
            URLSpan span = new URLSpan("http://faq.example/#VPNsupport");
            ssb.setSpan(span, marker, marker + faq.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            line2TextView.setText(ssb, TextView.BufferType.SPANNABLE);
            // Without LinkMovementMethod the span would be drawn but would not react to taps.
            line2TextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Without a placeholder the text is shown as is, with no link.
            line2TextView.setText(line2);
        }

        ((Button) findViewById(R.id.v2_vpn_not_supported_button))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Runs on every start, including returns to the screen, so one visit can be logged more
        // than once.
        UsageEventLogger.logDeviceNotSupported(Build.MANUFACTURER, Build.MODEL,
                String.valueOf(Build.VERSION.SDK_INT));
    }
}
