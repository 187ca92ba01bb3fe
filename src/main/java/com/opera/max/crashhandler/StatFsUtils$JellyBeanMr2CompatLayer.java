/*
 * Forwards disk-statistics queries to the long-returning StatFs methods added in API level 18;
 * StatFsUtils calls this class only when the running SDK is 18 or higher.
 */
package com.opera.max.crashhandler;

import android.annotation.TargetApi;
import android.os.StatFs;

@TargetApi(18)
class StatFsUtils$JellyBeanMr2CompatLayer {

    private StatFsUtils$JellyBeanMr2CompatLayer() {
    }

    public static long getAvailableBlocksLong(StatFs statFs) {
        return statFs.getAvailableBlocksLong();
    }

    public static long getBlockSizeLong(StatFs statFs) {
        return statFs.getBlockSizeLong();
    }

    public static long getBlockCountLong(StatFs statFs) {
        return statFs.getBlockCountLong();
    }
}
