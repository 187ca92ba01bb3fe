/*
 * Boolean options read and written through AppSettings getOption and setOption.
 */
package com.opera.max.ui.v2;

public enum SettingKey {
    SHOW_WIFI_TRAFFIC,
    VPN_DIRECT_MODE,
    TURBO_SERVICE_AVAILABLE,
    PERIODIC_GEOIP_CHECK_ENABLED,
    FIRST_RUN_EXPERIENCE_SHOWN,
    UNITS_IN_BYTES,
    AUTO_START,
    CLIENT_DISCONNECTED
}
