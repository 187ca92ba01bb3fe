package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.os.Build;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the dialog-styled activities: runs the usage session like every screen, and reports each
 * dialog once per instance, named by its class, with the device facts from getDeviceInfo.
 */
@SuppressLint("Registered")
public abstract class BaseDialogActivity extends BaseVpnActivity {
    /**
     * This is kept per instance, so an activity recreated after rotation reports again.
     */
    private boolean reported;

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the dialog comes back to the foreground. This flag limits the
        // event to the first time.
        if (!reported) {
            reported = true;
            FlurryAgent.logEvent(getClass().getSimpleName(), getDeviceInfo());
        }
    }

    /**
     * Subclasses add their own facts to the mutable map returned here.
     */
    protected Map getDeviceInfo() {
        Map info = new HashMap();
        info.put("MODEL", Build.MODEL);
        info.put("ANDROID_VERSION", Build.VERSION.RELEASE);
        return info;
    }
}
