package com.opera.max.interop.bridge;

/**
 * Callbacks the bridge forwards to its single registered client.
 */
public interface InteropListener {
    boolean isAppAllowed(int uid);
    void onAppsUpdated();
    void blockPackage(String packageName);
    void allowPackage(String packageName);
    int getPolicyCode(boolean success);
    void onDirectModeChanged();
    /**
     * Not called by InteropBridge; refresh events reach the client through onServiceReady instead.
     */
    void refresh();
    void setPackageUids(String packageName, int[] uids);
    void setCellularRestricted(boolean enable);
    void setLimit(int level);
    void setServiceEnabled(boolean shouldShow);
    void setVideoQualityLevel(int percentage);
    void resetPackage(String packageName);
    void onServiceReady();
}
