/*
 * Computes total and free storage in bytes from a StatFs snapshot, choosing on every call between
 * the pre-18 int methods and the API 18 long methods by Build.VERSION.SDK_INT. Each size is a
 * block count times the block size, multiplied as long.
 */
package com.opera.max.crashhandler;

import android.os.Build;
import android.os.StatFs;

public class StatFsUtils {

    private static long getAvailableBlocksLong(StatFs statFs) {
        return Build.VERSION.SDK_INT < 18 ?
                StatFsUtils$GenericCompatLayer.getAvailableBlocksLong(statFs) :
                StatFsUtils$JellyBeanMr2CompatLayer.getAvailableBlocksLong(statFs);
    }

    private static long getBlockSizeLong(StatFs statFs) {
        return Build.VERSION.SDK_INT < 18 ?
                StatFsUtils$GenericCompatLayer.getBlockSizeLong(statFs) :
                StatFsUtils$JellyBeanMr2CompatLayer.getBlockSizeLong(statFs);
    }

    private static long getBlockCountLong(StatFs statFs) {
        return Build.VERSION.SDK_INT < 18 ?
                StatFsUtils$GenericCompatLayer.getBlockCountLong(statFs) :
                StatFsUtils$JellyBeanMr2CompatLayer.getBlockCountLong(statFs);
    }

    public static long getTotalSizeLong(StatFs statFs) {
        return getBlockCountLong(statFs) * getBlockSizeLong(statFs);
    }

    /**
     * Subtracts reservedBlocks before scaling: 1000 available, 100 reserved and 4096-byte blocks
     * give 900 × 4096 = 3,686,400 bytes; a reserve larger than the available count gives a
     * negative size.
     */
    public static long getAvailableSizeLong(StatFs statFs, long reservedBlocks) {
        return (getAvailableBlocksLong(statFs) - reservedBlocks) * getBlockSizeLong(statFs);
    }
}
