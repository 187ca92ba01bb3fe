/*
 * The three states NetworkStats records time for; it saves them by ordinal.
 */
package com.opera.max.util;

public enum NetworkType {
    CELLULAR, NO_NETWORK, WIFI
}
