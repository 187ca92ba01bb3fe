/*
 * Static gate around the native crash handler: create sets sNativeHandlerCreated only after
 * CrashHandler has loaded the native library, and every other method reaches the native side only
 * once that flag is set, otherwise returning null or doing nothing. CrashHandler treats a null
 * crash info list as the signal to write a reduced, Java-only dump.
 */
package com.opera.max.crashhandler;

import com.opera.max.crashhandler.swiggenerated.AndroidCrashHandler;
import com.opera.max.crashhandler.swiggenerated.AndroidCrashInfo;
import com.opera.max.crashhandler.swiggenerated.AndroidMapInfo;
import com.opera.max.crashhandler.swiggenerated.AndroidUnwindedLogData;

class CrashHandler$NativeCrashHandler {
    private static boolean sNativeHandlerCreated;

    private CrashHandler$NativeCrashHandler() {
    }

    public static void create(String javaStacksDumpPath) {
        // create is meant to run once; the assert checks this only when assertions are enabled,
        // and otherwise a repeat call creates the native handler again.
        assert !sNativeHandlerCreated;
        if (CrashHandler.sNativeLibLoaded) {
            AndroidCrashHandler.Create(javaStacksDumpPath);
            sNativeHandlerCreated = true;
        }
    }

    public static AndroidCrashInfo getCrashInfoList() {
        return sNativeHandlerCreated ? AndroidCrashHandler.GetCrashInfoList() : null;
    }

    public static AndroidMapInfo getMapInfoList() {
        return sNativeHandlerCreated ? AndroidCrashHandler.GetMapInfoList() : null;
    }

    public static AndroidUnwindedLogData getUnwindedLogData(AndroidUnwindedLogData logData, AndroidCrashInfo crashInfo, int index) {
        return sNativeHandlerCreated ? AndroidCrashHandler.GetUnwindedLogData(logData, crashInfo, index) : null;
    }

    public static void handleDumpOnDemand() {
        if (sNativeHandlerCreated) {
            AndroidCrashHandler.HandleDumpOnDemand();
        }
    }

    public static AndroidMapInfo regenerateMapInfoList() {
        return sNativeHandlerCreated ? AndroidCrashHandler.RegenerateMapInfoList() : null;
    }
}
