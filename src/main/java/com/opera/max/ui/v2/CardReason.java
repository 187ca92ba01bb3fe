/*
 * Why the daily notification card shows; null means hidden.
 */
package com.opera.max.ui.v2;

enum CardReason {
    NEED_VPN_APPROVAL,
    TETHERING_ACTIVE
}
