/*
 * Groups a BaseUsage and a UsageCounter with one uid; a negative uid is stored as 0.
 */
package com.opera.max.interop;

public final class UsageBundle {
    public final BaseUsage baseUsage;
    public final UsageCounter extendedUsage;
    private final int uid;

    public UsageBundle(int i) {
        baseUsage = new BaseUsage();
        extendedUsage = new UsageCounter();
        uid = DataUsageInterop.clampNonNegative(i);
    }
}
