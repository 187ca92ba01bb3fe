/*
 * Supplies a drawable per uid from a size-bounded LRU cache. Misses fall back first to the caches
 * of other registered instances, then to the package manager, then to a default icon shared
 * through IconCacheRegistry. Each instance registers itself on construction, and release
 * unregisters it and nulls its fields, after which it cannot be used.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.opera.max.R;

import java.util.Map;
import java.util.Set;

public class AppIconCache {

    private Drawable defaultIcon;
    LruCache cache;
    private PackageManager packageManager;

    public AppIconCache(Context context, int maxSize) {
        ApplicationManager.getInstance(context);
        this.packageManager = context.getApplicationContext().getPackageManager();
        this.defaultIcon = IconCacheRegistry.getInstance().getSharedDefaultIcon(context);
        this.cache = new LruCache(maxSize);
        IconCacheRegistry.getInstance().register(this);
    }

    /**
     * Uses the platform default activity icon and falls back to the bundled drawable only when the
     * platform returns null.
     */
    public static Drawable loadDefaultIcon(Context context) {
        Drawable icon = context.getApplicationContext().getPackageManager().getDefaultActivityIcon();
        assert (icon != null && icon.getIntrinsicWidth() == context.getResources().getDimension(android.R.dimen.app_icon_size)) && icon.getIntrinsicWidth() == icon.getIntrinsicHeight();
        if (icon == null) {
            icon = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_default_app_icon);
        }
        return icon;
    }

    public final Drawable getDefaultIcon() {
        return this.defaultIcon;
    }

    public final Drawable getIcon(int uid) {
        if (ApplicationManager.isSpecialUid(uid)) {
            return this.defaultIcon;
        }
        Drawable icon = (Drawable) this.cache.get(uid);
        if (icon != null) {
            return icon;
        }
        // A hit in another registered cache is returned without being copied into this one, so the
        // next call searches the registry again.
        icon = IconCacheRegistry.getInstance().findIcon(uid, this);
        if (icon == null) {
            AppEntry appEntry = ApplicationManager.getInstance().getApp(uid);
            assert appEntry != null;
            // Only package entries have a package icon; groups, unknown uids and missing packages
            // get the default icon, which is cached so the package manager is not asked again.
            if (!(appEntry == null || appEntry.hasChildren())) {
                try {
                    icon = this.packageManager.getApplicationIcon(appEntry.getPackageName());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (icon == null) {
                icon = this.defaultIcon;
            }
            this.cache.put(uid, icon);
        }
        return icon;
    }

    public final void clear() {
        this.cache.evictAll();
    }

    public final void resize(int maxSize) {
        // Only grows: asking for 20 on a 16-entry cache builds a 24-entry cache and copies the
        // entries over; equal or smaller sizes are ignored.
        if (maxSize > this.cache.maxSize()) {
            LruCache newCache = new LruCache(maxSize + 4);
            Map snapshot = this.cache.snapshot();
            assert snapshot != null;
            if (snapshot != null) {
                for (Map.Entry entry : (Set<Map.Entry>) snapshot.entrySet()) {
                    newCache.put(entry.getKey(), entry.getValue());
                }
            }
            this.cache.evictAll();
            this.cache = newCache;
        }
    }

    public final void release() {
        IconCacheRegistry.getInstance().unregister(this);
        this.cache.evictAll();
        this.cache = null;
        this.defaultIcon = null;
        this.packageManager = null;
    }
}
