package com.AdX.tag;

import android.content.Context;

/**
 * Stand-in for a third-party install-tracking ad SDK, which can't be had. It keeps only the
 * member the app calls and reports nothing: no network is used.
 */
public final class a {
    public static void a(Context context, boolean returningUser) {
    }
}
