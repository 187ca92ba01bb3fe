/*
 * Holds at most one icon cache, either created here and owned or borrowed from elsewhere.
 * Releasing an owned cache destroys it, while releasing a borrowed one only empties it, leaving
 * the source instance registered and usable.
 */
package com.opera.max.web;

import android.content.Context;

public final class AppIconCacheHolder {
    private AppIconCache cache;
    private boolean ownsCache;
    private final int maxSize;

    public AppIconCacheHolder(int cacheSize) {
        this.maxSize = cacheSize;
    }

    public final AppIconCache createAppIconCache(Context context) {
        if (this.cache == null) {
            this.cache = new AppIconCache(context, this.maxSize);
            this.ownsCache = true;
        }
        return this.cache;
    }

    public final void releaseAppIconCache() {
        if (this.cache != null) {
            if (this.ownsCache) {
                this.cache.release();
            } else {
                this.cache.clear();
            }
            this.cache = null;
        }
    }

    public final void setAppIconCache(AppIconCache source) {
        // The current cache is disposed of under its old ownership before the borrowed one
        // replaces it.
        releaseAppIconCache();
        this.ownsCache = false;
        this.cache = source;
    }
}
