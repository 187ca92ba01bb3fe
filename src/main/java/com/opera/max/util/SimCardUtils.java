package com.opera.max.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Identifies the SIM card in use for the native side.
 */
public final class SimCardUtils {
    private SimCardUtils() {
    }

    /**
     * The SIM's home network code (MCC + MNC, e.g. 310260) once the SIM is ready; -1 while it may
     * still become ready (ask again later), -2 when there is no usable SIM.
     */
    public static int getSimCardId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only READY yields a code. The other states decide between "ask later" and "no SIM".
        switch (telephonyManager.getSimState()) {
            case TelephonyManager.SIM_STATE_READY:
                String operator = telephonyManager.getSimOperator();
                // The code is digits only; it is empty until the SIM records are loaded.
                return operator == null || operator.isEmpty() ? -1 : Integer.parseInt(operator);
            case TelephonyManager.SIM_STATE_ABSENT:
            // These states do not clear on their own, so callers need not ask again.
            case TelephonyManager.SIM_STATE_PERM_DISABLED:
            case TelephonyManager.SIM_STATE_CARD_IO_ERROR:
            case TelephonyManager.SIM_STATE_CARD_RESTRICTED:
                return -2;
            default:
                // Other states, such as locked, unknown or not ready, may still reach READY.
                return -1;
        }
    }
}
