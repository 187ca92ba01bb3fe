/*
 * Thin static pass-throughs to the native chmod and umask calls in AndroidNativeUtils.
 */
package com.opera.max.crashhandler;

import com.opera.max.crashhandler.swiggenerated.AndroidNativeUtils;

public class CrashHandler$NativeUtils {
    public static void callChmod(String path, int mode) {
        AndroidNativeUtils.callChmod(path, mode);
    }

    public static void setUmask(int mode) {
        AndroidNativeUtils.setUmask(mode);
    }
}
