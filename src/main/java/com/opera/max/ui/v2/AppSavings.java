/*
 * Immutable pair of a package name and its savings ratio, stored as a fraction.
 */
package com.opera.max.ui.v2;

public final class AppSavings {
    public final String packageName;
    public final float savingsRatio;

    public AppSavings(String packageName, float savingsRatio) {
        this.packageName = packageName;
        this.savingsRatio = savingsRatio;
    }
}
