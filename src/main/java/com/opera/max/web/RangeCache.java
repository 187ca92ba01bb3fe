/*
 * Per-uid store of RangeEntry2 values in a SparseArray, used by WebTrafficTracker.
 */
package com.opera.max.web;

import android.util.SparseArray;

final class RangeCache {
    final SparseArray entries = new SparseArray();

    private RangeCache() {
    }

    RangeCache(byte b) {
        this();
    }
}
