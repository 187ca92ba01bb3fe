/*
 * Static helpers for the service class that VpnApprovalChecker reports: starting it, checking
 * whether it is running, and holding a single shared InteropListener client that notifyClient asks
 * to stop. The client is one static field, so each setClient call replaces the previous one.
 */
package com.opera.max.interop.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.opera.max.interop.InteropBase;
import com.opera.max.interop.bridge.InteropListener;
import com.opera.max.web.VpnApprovalChecker;

import java.util.List;

public class ServiceControl extends InteropBase {

    private static InteropListener client;

    public static IBinder onBind() {
        return null;
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, VpnApprovalChecker.getServiceClass()));
    }

    public static void reset() {
    }

    public static void setClient(InteropListener interopListener) {
        client = interopListener;
    }

    /**
     * Asks ActivityManager for all running services; a non-zero restarting value means the service
     * is waiting to restart, which counts as not running.
     */
    public static boolean isRunning(Context context) {
        List<ActivityManager.RunningServiceInfo> services = ((ActivityManager) context.getSystemService("activity")).getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            String vpnServiceName = VpnApprovalChecker.getServiceClass().getCanonicalName();
            for (ActivityManager.RunningServiceInfo service : services) {
                // The first matching entry decides
                if (service.service.getClassName().equals(vpnServiceName)) {
                    return service.restarting == 0;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing when no client is set; the assert only fires with assertions enabled.
     */
    public static void notifyClient() {
        assert client != null;
        if (client != null) {
            client.requestStop();
        }
    }

    public static InteropListener getClient() {
        return client;
    }

}
