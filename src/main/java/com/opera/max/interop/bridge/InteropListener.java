/*
 * Defines the calls that InteropBridge makes on the VPN service client it keeps in ServiceControl,
 * covering settings, package blocking, limits, tunnel queries and state updates.
 */
package com.opera.max.interop.bridge;

public interface InteropListener {
    boolean protectSocket(int fd);
    void refreshBlockedUids();
    void sendNamedString(String packageName);
    void sendStringValue(String packageName);
    int getNewTunnel(boolean v6);
    void updateDirectMode();
    void sendStringWithUids(String packageName, int[] uids);
    void sendSwitch(boolean enable);
    void sendIntValue(int value);
    void sendToggle(boolean shouldShow);
    void updateVpnMode(int percentage);
    void sendAppInfoMap();
    void requestStop();
    void writeDiagnostics(String path);
}
