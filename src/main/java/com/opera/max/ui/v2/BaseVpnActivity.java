package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.opera.max.util.UsageEventLogger;
import com.opera.max.vpn.BoostConfig;

@SuppressLint("Registered")
public abstract class BaseVpnActivity extends Activity {
    /**
     * Records whether a session was started so onStop ends only sessions that were begun.
     */
    private boolean vpnBound;

    @Override
    protected void onStart() {
        super.onStart();

        // Init runs before getInstance; the instance may still be null, and then no session
        // starts.
        BoostConfig.init(this);
        BoostConfig config = BoostConfig.getInstance();
        if (config != null && !config.directEnabled) {
            UsageEventLogger.startSession(this, config.clientId);
            vpnBound = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The flag is cleared here, so a later stop ends a session only if a new one started.
        if (vpnBound) {
            UsageEventLogger.endSession(this);
            vpnBound = false;
        }
    }
}
