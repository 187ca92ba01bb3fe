/*
 * Turns manager updates into onChanged calls only when the manager's title differs from the last
 * one seen; the title read at construction is the baseline, so an update that leaves it unchanged
 * fires nothing.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.util.StringUtils;

public abstract class ManagerValueWatcher extends ManagerListener {

    private String title;

    public abstract void onChanged();

    public ManagerValueWatcher(Context context) {
        super(context);
        this.title = ApplicationManager.getInstance(context).getTitle();
    }

    @Override
    public final void onManagerUpdated(ApplicationManager manager) {
        String title = manager.getTitle();
        if (!StringUtils.areEqual(this.title, title)) {
            this.title = title;
            onChanged();
        }
    }
}
