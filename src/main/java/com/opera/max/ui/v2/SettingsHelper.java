/*
 * Static shortcuts that fetch the AppSettings singleton for the given context and read or set a
 * boolean option. Setting goes through AppSettings.setOption, so it writes and notifies only when
 * the value changes.
 */
package com.opera.max.ui.v2;

import android.content.Context;

public final class SettingsHelper {
    public static void enableAutoStart(Context context) {
        setOption(context, SettingKey.AUTO_START, true);
    }

    private static void setOption(Context context, SettingKey settingKey, boolean flag) {
        AppSettings.getInstance(context).setOption(settingKey, flag);
    }

    public static void setClientDisconnected(Context context, boolean flag) {
        setOption(context, SettingKey.CLIENT_DISCONNECTED, flag);
    }

    public static boolean getOption(Context context, SettingKey settingKey) {
        return AppSettings.getInstance(context).getOption(settingKey);
    }

    public static void disableVpnDirectMode(Context context) {
        setOption(context, SettingKey.VPN_DIRECT_MODE, false);
    }
}
