/*
 * An expandable list that shows a timeline as period groups, each backed by a TimelineLoader built
 * by a subclass. setData resets the groups and adds the first one, and addGroup asks the subclass
 * for the next period until it returns null. The listeners registered in onFinishInflate mark data
 * stale or recompute a connection state, then reload groups and rebuild or refresh the
 * TimelineAdapter; the REMOVE visibility action unregisters them. Refreshes are deferred through a
 * Handler on the constructing thread, and each group's active flag follows the visible field.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.WrapperListAdapter;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.NoOpSettingListener;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.ui.v2.UiMarker;
import com.opera.max.ui.v2.VisibilityAction;
import com.opera.max.util.MessageHandler;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ActionCallback;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppIconCacheHolder;
import com.opera.max.web.AppIdListener;
import com.opera.max.web.ChangeListener;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.DirectModeController;
import com.opera.max.web.DirectModeListener;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.LooperCallback;
import com.opera.max.web.ManagerValueWatcher;
import com.opera.max.web.PendingEvents;
import com.opera.max.web.Scheduler;
import com.opera.max.web.TaskCallback;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.TimeoutCallback;
import com.opera.max.web.VpnApprovalChecker;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebAppIds;
import com.opera.max.web.WebTrafficManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class TimelineBase extends ExpandableListView implements UiMarker {

    private static final int DEFAULT_CACHE_SIZE = 32;

    /**
     * Whole period passed to setData; each group's period is derived from it by createGroupData.
     */
    protected TimeRange dataSet;
    /**
     * Groups in display order, so a list index is the group position used by the adapter and the
     * scroll listener; they are released on REMOVE and before setData replaces them.
     */
    protected final List<TimelineLoader> groups = new ArrayList<TimelineLoader>();
    protected final AppIconCacheHolder iconsCache = new AppIconCacheHolder(DEFAULT_CACHE_SIZE);
    /**
     * Set by requestRefresh and by listeners whose top state changed, just before refreshIfChanged
     * runs.
     */
    protected boolean refreshPending;
    /**
     * Group under the first visible row, or -1 until a scroll reports one; setData resets it so
     * the next scroll reports again.
     */
    int currentGroupPosition = -1;
    /**
     * Result of getTopState; null when no state applies.
     */
    ConnectionState topState;
    /**
     * Set when app ids change and cleared once refreshIfChanged finds a change.
     */
    boolean needsRefresh;
    boolean showWifiTraffic;
    /**
     * Passed to each new group in addGroup, so a group added while hidden starts inactive.
     */
    boolean visible;
    EventDispatcher viewListenerWrapper;
    final Handler handler = new Handler();
    private TimelineTask listenerWrapper;
    private DirectModeController directModeController;
    private ManagerValueWatcher connectivityListener;
    private TimeFormatListener timeListener;
    private TimeoutCallback timeoutCallback;
    /**
     * A single shared instance, so removeCallbacks in cancelRefresh can find and drop it.
     */
    final Runnable refreshTask = new Runnable() {
        @Override
        public final void run() {
            refreshAdapter();
        }
    };
    /**
     * The Wi-Fi option changes which traffic groups show, so it forces a full reload; the geo-IP
     * option is an input to getTopState, so it reloads only if the state changed.
     */
    private final NoOpSettingListener settingsListener = new NoOpSettingListener() {
        @Override
        public final void onOptionChanged(SettingKey key, boolean value) {
            if (key == SettingKey.SHOW_WIFI_TRAFFIC) {
                showWifiTraffic = value;
                refreshGroups();
            } else if (key == SettingKey.PERIODIC_GEOIP_CHECK_ENABLED) {
                if (updateTopState()) {
                    refreshPending = true;
                    refreshIfChanged();
                }
            }
        }
    };
    private final AppIdListener dataListener = new AppIdListener() {
        @Override
        public final void onChanged() {
            needsRefresh = true;
            refreshIfChanged();
        }
    };
    /**
     * Reloads only when the direct-mode change actually moved the top state.
     */
    private final DirectModeListener savingsListener = new DirectModeListener() {
        @Override
        public final void onDirectModeChanged() {
            if (updateTopState()) {
                refreshPending = true;
                refreshIfChanged();
            }
        }
    };
    private final TaskCallback tetheringListener = new TaskCallback() {
        @Override
        public final void execute() {
            if (updateTopState()) {
                refreshPending = true;
                refreshIfChanged();
            }
        }
    };
    /**
     * Only recomputes the state and does not reload; the new value appears on the next refresh.
     */
    private final LooperCallback vpnStateListener = new LooperCallback() {
        @Override
        public final void onLoop() {
            updateTopState();
        }
    };
    private final ActionCallback vpnListener = new ActionCallback() {
        @Override
        public final void onAction() {
            updateTopState();
        }
    };
    private final ChangeListener localeListener = new ChangeListener() {
        @Override
        public final void onChanged() {
            refreshAdapter();
        }
    };

    public TimelineBase(Context context) {
        super(context);
        initListeners(context);
    }

    public TimelineBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners(context);
    }

    public TimelineBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initListeners(context);
    }

    /**
     * Runs from every constructor; the objects built here are only started or subscribed in
     * onFinishInflate.
     */
    private void initListeners(Context context) {
        timeListener = new TimeFormatListener(this, context);
        directModeController = new DirectModeController(context);
        connectivityListener = new ManagerValueWatcher(context) {
            @Override
            public final void onChanged() {
                refreshAdapter();
            }
        };
    }

    /**
     * Cancelling first keeps at most one refreshTask queued, so several calls before the handler
     * runs collapse into one refreshAdapter.
     */
    final void scheduleRefresh() {
        cancelRefresh();
        handler.post(refreshTask);
    }

    /**
     * The assert checks only the upper bound and only when assertions are enabled; otherwise the
     * list itself throws on a bad index.
     */
    final TimelineLoader getGroup(int groupPosition) {
        assert groupPosition < groups.size();
        return groups.get(groupPosition);
    }

    private void releaseGroups() {
        for (int i = 0; i < groups.size(); i++) {
            getGroup(i).release();
        }
    }

    /**
     * The next position is the current count: with two groups it asks createGroupData(dataSet, 2),
     * and null means there are no more periods and nothing changes. Only open-ended periods get
     * the timeout callback; closed ones get null.
     */
    final void addGroup() {
        int groupPosition = groups.size();
        TimeRange groupData = createGroupData(dataSet, groupPosition);
        if (groupData != null) {
            TimelineLoader group = createGroup();
            group.setActive(visible);
            group.attach(groupData, groupData.isOpenEnded() ? timeoutCallback : null);
            groups.add(group);
            refreshAdapter();
        }
    }

    final void cancelRefresh() {
        handler.removeCallbacks(refreshTask);
    }

    final int getGroupCount() {
        return groups.size();
    }

    /**
     * Returns a state only when some group is live and none of the four blocking conditions holds.
     * The out-of-charge flag wins; then no active network gives NO_CONNECTION and Wi-Fi gives
     * WIFI_NETWORK, each with a _PAUSED variant. Any other network type falls through to null.
     * Example: flags 0 on Wi-Fi gives WIFI_NETWORK, while any nonzero flags without flag 4 give
     * WIFI_NETWORK_PAUSED.
     */
    private ConnectionState getTopState() {
        boolean hasLiveGroup = false;
        for (int i = 0; i < groups.size(); i++) {
            if (getGroup(i).isLive()) {
                hasLiveGroup = true;
                break;
            }
        }
        if (hasLiveGroup) {
            if (VpnApprovalChecker.isApprovalRequired(getContext())
                    || !VpnStateManager.getInstance(getContext()).isVpnSupported()
                    || AppSettings.getInstance(getContext()).getOption(
                            SettingKey.PERIODIC_GEOIP_CHECK_ENABLED)
                    || TetheringManager.getInstance(getContext()).isTetheringAvailable()) {
                return null;
            }

            byte directModeFlags = directModeController.computeFlags();

            // flag 4 marks the out-of-charge state
            if (DirectModeController.hasFlag(directModeFlags, (byte) 4)) {
                return ConnectionState.OUT_OF_CHARGE;
            }
            // Any flag other than the one handled above counts as paused.
            boolean paused = (directModeFlags != 0);

            NetworkInfo activeNetwork = ConnectivityMonitor.getInstance(getContext()).activeNetwork;
            if (activeNetwork == null) {
                return paused ?
                        ConnectionState.NO_CONNECTION_PAUSED :
                        ConnectionState.NO_CONNECTION;
            }

            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return paused ?
                        ConnectionState.WIFI_NETWORK_PAUSED :
                        ConnectionState.WIFI_NETWORK;
            }
        }

        return null;
    }

    /**
     * If the list's adapter is not a TimelineAdapter, it is treated as a WrapperListAdapter around
     * one and unwrapped one level.
     */
    private TimelineAdapter getUpdatesAdapter() {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        return adapter == null ? null : adapter instanceof TimelineAdapter ? (TimelineAdapter) adapter : (TimelineAdapter) (ExpandableListAdapter) ((WrapperListAdapter) adapter).getWrappedAdapter();
    }

    /**
     * Creates the adapter the first time and otherwise asks it to refresh, then posts to the
     * TimelineListener wrapper, if one is set.
     */
    final void refreshAdapter() {
        TimelineAdapter adapter = getUpdatesAdapter();
        if (adapter == null) {
            setAdapter(new TimelineAdapter(this));
        } else {
            adapter.refresh();
        }
        if (listenerWrapper != null) {
            listenerWrapper.post();
        }
    }

    /**
     * Uses |= rather than || so that every group loads even after one has reported a change. The
     * adapter refreshes only when at least one group changed.
     */
    final void refreshIfChanged() {
        boolean changed = false;
        for (int i = 0; i < groups.size(); i++) {
            changed |= getGroup(i).loadItems();
        }
        if (changed) {
            needsRefresh = false;
            refreshAdapter();
        }
    }

    /**
     * Returns whether the state changed. The comparison is by reference, and null to null counts
     * as unchanged.
     */
    final boolean updateTopState() {
        ConnectionState prevState = topState;
        topState = getTopState();
        return topState != prevState;
    }

    private void setGroupsVisible(boolean visible) {
        for (int i = 0; i < groups.size(); i++) {
            getGroup(i).setActive(visible);
        }
    }

    /**
     * Hook for subclasses; the default gives items no click handling.
     */
    protected View.OnClickListener createItemClickListener(TimelineItem item,
            TimeRange groupData) {
        return null;
    }

    protected abstract View createChildView(LayoutInflater inflater, View convertView,
            ViewGroup parent, int groupPosition, TimelineLoader group);

    protected abstract TimelineLoader createGroup();

    protected TimelineGroup buildSummary(List list,
            Map summary) {
        return null;
    }

    /**
     * An out-of-range position returns null. A negative one also trips the assert when assertions
     * are enabled.
     */
    public final TimeRange getGroupData(int groupPosition) {
        assert groupPosition >= 0;
        return groupPosition >= 0 && groupPosition < getGroupCount() ?
                getGroup(groupPosition).getPeriod() : null;
    }

    protected abstract TimeRange createGroupData(TimeRange dataSet, int groupPosition);

    protected abstract PendingEvents createFormat(TimeRange groupData, Scheduler handler);

    /**
     * SHOW reactivates the groups and loads anything that changed while hidden. HIDE only
     * deactivates them. REMOVE unregisters every listener added in onFinishInflate except the
     * scroll listener, drops any queued refresh, and releases the groups and the icon cache.
     */
    public void onVisibilityChanged(VisibilityAction state) {
        switch (state) {
            case SHOW:
                visible = true;
                setGroupsVisible(true);
                refreshIfChanged();
                break;
            case HIDE:
                visible = false;
                setGroupsVisible(false);
                break;
            case REMOVE: {
                AppSettings.getInstance(getContext()).removeListener(settingsListener);
                LocaleUtils.getInstance().removeListener(localeListener);
                TimeManager.getInstance().removeListener(timeListener);
                connectivityListener.unsubscribe();
                VpnStateManager.getInstance(getContext()).removeAction(vpnListener);
                VpnStateManager.getInstance(getContext()).removeLooperCallback(vpnStateListener);
                TetheringManager.getInstance(getContext()).removeListener(tetheringListener);
                directModeController.stop();
                WebAppIds.getInstance().listeners.removeListener(dataListener);
                cancelRefresh();
                releaseGroups();
                iconsCache.releaseAppIconCache();
                break;
            }
        }
    }

    /**
     * The old groups are released before the list is cleared so their loaders are freed. Any
     * queued refresh is dropped, and a fresh adapter is installed before the first group is added.
     */
    public void setData(TimeRange timePeriod, TimeoutCallback timeoutCallback) {
        this.dataSet = timePeriod;
        this.timeoutCallback = timeoutCallback;
        releaseGroups();
        groups.clear();
        cancelRefresh();
        currentGroupPosition = -1;
        setAdapter(new TimelineAdapter(this));
        addGroup();
    }

    public void requestRefresh() {
        refreshPending = true;
        refreshIfChanged();
    }

    /**
     * True when there is no adapter yet or the adapter reports no groups.
     */
    public final boolean isEmpty() {
        TimelineAdapter adapter = getUpdatesAdapter();
        return adapter == null || adapter.getGroupCount() == 0;
    }

    /**
     * Calls reload on each group, unlike loadItems in refreshIfChanged, and refreshes the adapter
     * only if some group changed.
     */
    protected final void refreshGroups() {
        boolean changed = false;
        for (int i = 0; i < groups.size(); i++) {
            changed |= getGroup(i).reload();
        }
        if (changed) {
            refreshAdapter();
        }
    }

    protected abstract TimelinePeriod getFormat();

    /**
     * Takes the smaller of the two values when both are positive, otherwise the positive one.
     * Example: 100 and 0 give 100. When neither is positive, the quota value is returned.
     */
    protected long getTimelineOrigin() {
        long installTime = AppSettings.getInstance(getContext()).getFirstInstallTime();
        long quotaTime = WebTrafficManager.getOrCreate(getContext()).getQuotaRemaining();
        return installTime > 0 && quotaTime > 0 ? Math.min(installTime, quotaTime) :
                installTime > 0 ? installTime : quotaTime;
    }

    /**
     * Registers the listeners here rather than in the constructor; they stay registered until
     * onVisibilityChanged(REMOVE).
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        AppSettings.getInstance(getContext()).addListener(settingsListener);
        LocaleUtils.getInstance().addListener(localeListener);
        TimeManager.getInstance().addListener(timeListener);
        connectivityListener.subscribe();
        WebAppIds.getInstance().listeners.addListener(dataListener);
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Packed position of the first visible row; NULL means the row maps to no group or
                // child.
                long position = getExpandableListPosition(firstVisibleItem);
                if (position != PACKED_POSITION_VALUE_NULL) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(position);
                    if (groupPosition >= 0 && groupPosition != currentGroupPosition) {
                        currentGroupPosition = groupPosition;
                        if (viewListenerWrapper != null) {
                            // Cancelling first means only the latest group position is delivered:
                            // message what 0, with the group position in arg1.
                            MessageHandler dispatcher = viewListenerWrapper;
                            dispatcher.cancelPending();
                            dispatcher.handler.sendMessage(
                                    dispatcher.handler.obtainMessage(0, groupPosition, 0, null));
                        }
                    }
                }
            }

            @Override
            public final void onScrollStateChanged(AbsListView view, int scrollState) {
                // empty
            }
        });
        // Initial value for the Wi-Fi option; later changes arrive through settingsListener.
        showWifiTraffic = AppSettings.getInstance(getContext()).getOption(SettingKey
                .SHOW_WIFI_TRAFFIC);
        directModeController.start(savingsListener);
        TetheringManager.getInstance(getContext()).addListener(tetheringListener);
        VpnStateManager.getInstance(getContext()).addLooperCallback(vpnStateListener);
        VpnStateManager.getInstance(getContext()).addAction(vpnListener);
    }

    public void setIconsCache(AppIconCache cache) {
        iconsCache.setAppIconCache(cache);
    }

    /**
     * Setting the same listener again is a no-op; a different one cancels the old wrapper before
     * it is replaced. Passing null just clears it.
     */
    public void setListener(TimelineListener listener) {
        if (listenerWrapper != null) {
            if (listenerWrapper.refresher == listener) {
                return;
            }
            listenerWrapper.cancel();
            listenerWrapper = null;
        }
        if (listener != null) {
            listenerWrapper = new TimelineTask(this, listener);
        }
    }

    /**
     * Follows the same pattern as setListener, but calls trigger on the old dispatcher before
     * dropping it.
     */
    public void setViewListener(ValueListener listener) {
        if (viewListenerWrapper != null) {
            if (viewListenerWrapper.listener == listener) {
                return;
            }
            viewListenerWrapper.trigger();
            viewListenerWrapper = null;
        }
        if (listener != null) {
            viewListenerWrapper = new EventDispatcher(this, listener);
        }
    }
}
