/*
 * The two direct-mode flags kept by DirectModeSettings and sent to listeners.
 */
package com.opera.max.interop.bridge;

public enum DirectOption {
    DIRECT_MODE,
    DIRECT_ON_FREE_NETWORK;
}
