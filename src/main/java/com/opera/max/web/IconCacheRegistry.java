/*
 * Process-wide singleton that tracks live AppIconCache instances through weak references so caches
 * can share icons, and keeps one default icon for all of them. References whose cache was garbage
 * collected are pruned on every lookup, registration and unregistration. The default icon is also
 * held weakly, so it is reloaded once no cache keeps it.
 */
package com.opera.max.web;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class IconCacheRegistry {
    private static IconCacheRegistry instance;
    private final List caches;
    private WeakReference defaultIconRef;

    public static IconCacheRegistry getInstance() {
        if (instance == null) {
            instance = new IconCacheRegistry();
        }
        return instance;
    }

    private IconCacheRegistry() {
        this.caches = new ArrayList();
    }

    public final Drawable findIcon(int uid, AppIconCache exclude) {
        removeStale(null);
        for (WeakReference ref : (List<WeakReference>) this.caches) {
            AppIconCache cache = (AppIconCache) ref.get();
            assert cache != null;
            // The asking cache is skipped, since it has already missed its own lookup.
            if (!(cache == null || cache == exclude)) {
                assert cache.cache != null;
                if (cache.cache != null) {
                    Drawable icon = (Drawable) cache.cache.get(uid);
                    if (icon != null) {
                        return icon;
                    }
                }
            }
        }
        return null;
    }

    public final Drawable getSharedDefaultIcon(Context context) {
        Drawable icon = this.defaultIconRef != null ? (Drawable) this.defaultIconRef.get() : null;
        if (icon == null) {
            icon = AppIconCache.loadDefaultIcon(context);
            this.defaultIconRef = new WeakReference(icon);
        }
        return icon;
    }

    public final void register(AppIconCache appIconCache) {
        removeStale(null);
        this.caches.add(new WeakReference(appIconCache));
    }

    public final void unregister(AppIconCache appIconCache) {
        removeStale(appIconCache);
    }

    private void removeStale(AppIconCache cacheToRemove) {
        int i = 0;
        while (i < this.caches.size()) {
            WeakReference ref = (WeakReference) this.caches.get(i);
            AppIconCache cache = (AppIconCache) ref.get();
            if (cache == null || cache == cacheToRemove) {
                ref.clear();
                this.caches.remove(i);
                // Steps back after a removal so the following increment revisits the index now
                // holding the next element.
                i--;
            }
            i++;
        }
    }
}
