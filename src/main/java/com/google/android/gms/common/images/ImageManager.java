/*
 * Declares state only: per-instance Context, ExecutorService, Handler and two raw maps, plus
 * static members shared across instances.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.internal.fj;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ImageManager {
    static final Object a = new Object();
    /**
     * Raw-typed and static, so one unchecked set is shared by every instance.
     */
    static HashSet b = new HashSet<>();

    b f;
    Context c;
    ExecutorService e;
    fj g;
    Map h;
    Handler d;
    Map i;
}
