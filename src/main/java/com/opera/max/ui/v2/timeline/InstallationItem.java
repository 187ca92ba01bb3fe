/*
 * Zero-length timeline item marking an app installation; the only constructor fixes the marker at
 * -3, so isInstallation always returns true.
 */
package com.opera.max.ui.v2.timeline;

public final class InstallationItem extends TimelineItem {
    private final int installationMarker;

    private InstallationItem(long time) {
        super(SegmentType.APP_INSTALLATION, time, time);
        installationMarker = -3;
    }

    public static InstallationItem create(long time) {
        return new InstallationItem(time);
    }

    public final boolean isInstallation() {
        return installationMarker == -3;
    }
}
