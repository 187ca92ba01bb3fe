/*
 * States of the savings feature: on, off, paused, blocked, or disconnected for a specific reason.
 */
package com.opera.max.ui.v2;

public enum SavingsState {
    SAVINGS_ON,
    GEO_IP_BLOCKED,
    SAVINGS_OFF,
    FORCE_UPDATE,
    OUT_OF_SAVINGS,
    SAVINGS_PAUSED_NOT_USING_MOBILE,
    SAVINGS_PAUSED_NO_CONNECTION,
    VPN_NOT_SUPPORTED,
    IPV6_ENABLED,
    DISCONNECTED_TETHERING,
    DISCONNECTED_VPN_NOT_APPROVED,
}
