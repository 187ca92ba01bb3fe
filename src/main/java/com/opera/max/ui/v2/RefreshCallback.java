/*
 * Single callback signalling that a refresh has finished.
 */
package com.opera.max.ui.v2;

public interface RefreshCallback {
    void onFinished();
}
