/*
 * Pairs a fixed name with UsageCounter totals; a null name is stored as an empty string.
 */
package com.opera.max.interop;

public final class NamedUsage extends UsageCounter {
    private final String packageName;

    public NamedUsage(String name) {
        packageName = DataUsageInterop.orEmpty(name);
    }

    public final String getPackageName() {
        return packageName;
    }
}
