/*
 * The public flags all start false. isEnabled and isActive always return false whatever the flags
 * hold, and initialize and shutdown do nothing.
 */
package com.opera.max.ui.v2;

public final class StubFlags {
    public static boolean enabled = false;
    public static boolean active = false;
    public static boolean visible = false;
    public static boolean flagA = false;
    public static boolean flagB = false;
    public static boolean flagC = false;

    public static void initialize() {
    }

    public static boolean isEnabled() {
        return false;
    }

    public static void shutdown() {
    }

    public static boolean isActive() {
        return false;
    }
}
