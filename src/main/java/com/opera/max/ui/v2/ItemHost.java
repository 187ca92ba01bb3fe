/*
 * Contract an item needs from its owner: a Context, and a callback when the item changes.
 */
package com.opera.max.ui.v2;

import android.content.Context;

public interface ItemHost {
    public abstract Context getContext();
    public abstract void onItemChanged(UsageItem item);
}
