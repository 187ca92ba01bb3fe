/*
 * Holds a start time and left and right open flags that are fixed at creation, plus a visible flag
 * that starts true and can change; differs only tests two booleans for inequality.
 */
package com.opera.max.ui.v2.timeline;

final class ScrollState {
    boolean visible = true;
    final long start;
    final boolean leftOpen;
    final boolean rightOpen;

    ScrollState(long s, boolean l, boolean r) {
        start = s;
        leftOpen = l;
        rightOpen = r;
    }

    static boolean differs(boolean b1, boolean b2) {
        return b1 != b2;
    }
}
