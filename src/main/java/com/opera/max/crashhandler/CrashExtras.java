/*
 * Gathers app and device facts as key=value lines for the head of a crash log. setContext stores
 * the context that the package lookups need. Without it they fall back to placeholders rather than
 * failing.
 */
package com.opera.max.crashhandler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * Facts about the app and the device that head every crash log; read once the context is set.
 */
public class CrashExtras {
    private static Context sContext;

    public static void setContext(Context context) {
        // Keeps the application context rather than the one passed in, so the static field does
        // not hold an activity alive.
        sContext = context.getApplicationContext();
    }

    private static PackageInfo getPackageInfo() {
        // With no context set, the call on the null field throws inside the try, so callers get
        // null and use their fallback, "unknown" or "0".
        try {
            return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getCrashlogFilename() {
        return "crashlog-" + System.currentTimeMillis() + ".txt";
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : "unknown";
    }

    public static String getBuildNumber() {
        PackageInfo info = getPackageInfo();
        return info != null ? String.valueOf(info.versionCode) : "0";
    }

    public static String getCpuAbi() {
        // The first supported ABI is the device's preferred one; an empty array yields "unknown".
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown";
    }

    public static String getAndroidVersionName() {
        return Build.VERSION.RELEASE;
    }

    public static String getAllExtras() {
        StringBuilder sb = new StringBuilder();
        // Each line ends with '\n'. The package is left empty when no context was set, giving
        // "package=\n".
        sb.append("package=").append(sContext != null ? sContext.getPackageName() : "").append('\n');
        sb.append("version=").append(getVersionName()).append('\n');
        sb.append("build=").append(getBuildNumber()).append('\n');
        sb.append("abi=").append(getCpuAbi()).append('\n');
        sb.append("android=").append(getAndroidVersionName()).append('\n');
        sb.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
        sb.append("manufacturer=").append(Build.MANUFACTURER).append('\n');
        sb.append("model=").append(Build.MODEL).append('\n');
        return sb.toString();
    }
}
