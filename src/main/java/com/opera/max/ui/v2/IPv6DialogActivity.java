/*
 * Dialog-style activity warning that IPv6 is active, with buttons to open APN settings or keep
 * IPv6 on. Launched by start, it stays up only while Ipv6Manager reports IPv6 active and the
 * network is not restricted, and it finishes itself otherwise. Launched by startForced, it skips
 * those checks and the keep button just closes it. The IPv6 listener lives from onCreate to
 * onDestroy; the settings listener lives from onResume to onPause.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.web.Ipv6Manager;
import com.opera.max.web.Ipv6StateListener;
import com.opera.max.web.UpdateChecker;
import com.opera.max.web.VpnApprovalChecker;

public class IPv6DialogActivity extends BaseVpnActivity implements Ipv6StateListener {
    boolean vpnEnabled;

    /**
     * On any settings change, rechecks UpdateChecker.isBlocked and closes a non-forced dialog once
     * the network is blocked.
     */
    private final NoOpSettingListener networkListener = new NoOpSettingListener() {
        @Override
        public void onOptionChanged(SettingKey key, boolean value) {
            boolean networkRestricted = UpdateChecker.isBlocked();

            if (!vpnEnabled && networkRestricted) {
                finish();
            }
        }
    };

    public static void start(Context context) {
        Intent intent = new Intent(context, IPv6DialogActivity.class);
        context.startActivity(intent);
    }

    public static void startForced(Context context) {
        Intent intent = new Intent(context, IPv6DialogActivity.class);
        intent.putExtra("forced", true);
        context.startActivity(intent);
    }

    @Override
    public final void onStateChanged(boolean isActive) {
        // Reached through Ipv6Manager listeners, including the notify triggered by the keep button
        // below.
        if (!vpnEnabled && !isActive) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (!vpnEnabled) {
            // Back sends the whole task to the background instead of closing, so a non-forced
            // dialog remains until IPv6 turns inactive.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        vpnEnabled = intent.getBooleanExtra("forced", false);
        if (!vpnEnabled) {
            // Outside touches are ignored only in non-forced mode; forced dialogs keep the
            // default.
            setFinishOnTouchOutside(false);
        }

        setContentView(R.layout.v2_dialog_ipv6_enabled);
        // The first line of text depends on AppSettings.supportsKitKat.
        int messageId = AppSettings.supportsKitKat ? R.string.v2_ipv6_not_supported_line1_kitkat : R.string.v2_ipv6_not_supported_line1_disabled;
        ((TextView)findViewById(R.id.v2_dialog_ipv6_line1)).setText(messageId);
        findViewById(R.id.v2_vpn_not_supported_goto_settings).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InlinedApi")
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
                startActivity(intent);
            }
        });
        findViewById(R.id.v2_vpn_not_supported_keep_ipv6_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!vpnEnabled) {
                    Ipv6Manager ipv6Manager = Ipv6Manager.getInstance(IPv6DialogActivity.this);
                    if (!ipv6Manager.muted) {
                        // Active state is captured before muting, so listeners are notified only
                        // when the mute actually changes it.
                        boolean wasActive = ipv6Manager.isActive();
                        ipv6Manager.muted = true;
                        // Persists the mute in the "com.opera.max.ipv6.manager" preferences under
                        // "mute".
                        ipv6Manager.appContext.getSharedPreferences("com.opera.max.ipv6.manager", 0).edit().putBoolean("mute", true).apply();
                        if (ipv6Manager.isActive() != wasActive) {
                            ipv6Manager.listeners.notifyListeners();
                        }
                    }
                } else {
                    finish();
                }
            }
        });
        Ipv6Manager.getInstance(this).addListener(this);

        if (!vpnEnabled) {
            // Also checked at creation, so a non-forced dialog opened while IPv6 is already
            // inactive closes at once.
            boolean ipv6Active = Ipv6Manager.getInstance(this).isActive();
            if (!ipv6Active) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Ipv6Manager.getInstance(this).removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppSettings.getInstance(this).removeListener(networkListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppSettings.getInstance(this).addListener(networkListener);
        boolean networkRestricted = UpdateChecker.isBlocked();
        // Unlike the settings listener, resume also counts a required VPN approval as a
        // restriction.
        networkRestricted |= VpnApprovalChecker.isApprovalRequired(this);

        if (!vpnEnabled && networkRestricted) {
            finish();
        }
    }
}
