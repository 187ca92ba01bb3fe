/*
 * Integer options handled by AppSettings getIntOption and setIntOption.
 */
package com.opera.max.ui.v2;

public enum IntSettingKey {
    MASTER_NOTIFICATION_STATE,
    VIDEO_QUALITY
}
