/*
 * Pairs a fixed package name with BaseUsage totals; a null name is stored as an empty string.
 */
package com.opera.max.interop;

public final class PackageUsage extends BaseUsage {
    private final String packageName;

    public PackageUsage(String name) {
        packageName = DataUsageInterop.orEmpty(name);
    }

    public final String getPackageName() {
        return packageName;
    }
}
