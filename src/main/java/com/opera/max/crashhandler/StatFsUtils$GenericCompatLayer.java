/*
 * Forwards disk-statistics queries to the deprecated int-returning StatFs methods, widening each
 * result to long so callers get the same type as the API 18 variants.
 */
package com.opera.max.crashhandler;

import android.os.StatFs;

@SuppressWarnings("deprecation")
class StatFsUtils$GenericCompatLayer {

    private StatFsUtils$GenericCompatLayer() {
    }

    public static long getAvailableBlocksLong(StatFs statFs) {
        return statFs.getAvailableBlocks();
    }

    public static long getBlockSizeLong(StatFs statFs) {
        return statFs.getBlockSize();
    }

    public static long getBlockCountLong(StatFs statFs) {
        return statFs.getBlockCount();
    }
}
