/*
 * One row of application traffic for a time range. load disposes any previous task and requests
 * new usage for this item's type and the default carrier types from WebTrafficManager. Each task
 * callback reformats the byte text and notifies the host only when that text changed. reload
 * reuses the current task's range, so load must have run first.
 */
package com.opera.max.ui.v2;

import com.opera.max.util.ByteFormatter;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationUsageCollector;
import com.opera.max.web.Scheduler;
import com.opera.max.web.TrafficCounter;
import com.opera.max.web.TrafficSelector;
import com.opera.max.web.TrafficTask;
import com.opera.max.web.WebTrafficManager;

public class UsageItem {
    String label;

    ApplicationUsageCollector task;
    String usageText;
    boolean active = true;
    /**
     * Passed to setActive on every new task that load creates.
     */
    boolean pendingLoad;

    protected final ItemHost host;

    private int type;

    /**
     * Task callback that tells the host about the item only when the formatted text changed.
     */
    private Scheduler listener = new Scheduler() {
        @Override
        public final void onTask(TrafficTask stats) {
            if (updateState()) {
                host.onItemChanged(UsageItem.this);
            }
        }
    };

    protected UsageItem(ItemHost host, int type) {
        this.host = host;
        this.type = type;
    }

    protected final void load(TimeRange timeRange) {
        if (task != null) {
            // The previous task is disposed before its replacement is requested.
            task.dispose();
        }

        TrafficSelector selector = TrafficSelector.forUid(type,
                AppSettings.getInstance(host.getContext()).getDefaultCarrierTypes());

        task = WebTrafficManager.getOrCreate(host.getContext()).requestApplicationUsage(timeRange, selector, listener);
        task.setActive(pendingLoad);

        updateState();
    }

    public final void reload() {
        load(task.owner);
    }

    /**
     * Detaches the task's counter, formats the received bytes including overhead, and returns true
     * only when that text differs from the stored one.
     */
    final boolean updateState() {
        boolean changed = false;
        TrafficCounter counter = task.detach();

        active = counter.isEmpty();
        long bytes = counter.getReceivedWithOverhead();

        String newUsageText = ByteFormatter.formatBytes(bytes, bytes);

        if (!StringUtils.areEqual(this.usageText, newUsageText)) {
            this.usageText = newUsageText;
            changed = true;
        }

        return changed;
    }
}
