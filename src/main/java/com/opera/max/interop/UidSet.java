/*
 * Holds a SparseArray keyed by uid; getUids copies its keys into an array in ascending order.
 */
package com.opera.max.interop;

import android.util.SparseArray;

public final class UidSet {
    public final SparseArray uidMap = new SparseArray();

    public final int[] getUids() {
        int[] uids = new int[uidMap.size()];
        for (int i = 0; i < uidMap.size(); i++) {
            uids[i] = uidMap.keyAt(i);
        }
        return uids;
    }
}
