/*
 * A list view of flagged apps that ranks them by recent data usage, built from a traffic query
 * over the last week. getRecentStats opens the query, refreshStats copies finished samples into a
 * per-uid map, and updateAdapter rebuilds the rows through buildItems and passes them with an
 * expand state to the BlockedAppsAdapter. Apps with usage come first, then apps with a restricted
 * uid, then the remaining apps, which are shown only while the list is expanded. onFinishInflate
 * must run before setupAdapter, and handleVisibility pauses, resumes or tears down the query and
 * the app listener.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.opera.max.R;
import com.opera.max.util.TimeRange;
import com.opera.max.web.AppEntry;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ManagerListener;
import com.opera.max.web.Scheduler;
import com.opera.max.web.TimeoutCallback;
import com.opera.max.web.TrafficSample;
import com.opera.max.web.TrafficSelector;
import com.opera.max.web.TrafficTask;
import com.opera.max.web.UidTrafficStore;
import com.opera.max.web.WebTrafficManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class BlockedAppsListView extends ListView implements UiMarker {
    private ApplicationManager appManager;
    private WebTrafficManager statsManager;
    private ManagerListener appObserver;
    /**
     * Latest sample for each uid, replaced as a whole on each successful refreshStats; an app with
     * no entry here counts as having no usage.
     */
    private final SparseArray<TrafficSample> appStatsByUid = new SparseArray<TrafficSample>();
    /**
     * Span the samples in appStatsByUid cover, from the query's start to the moment they were
     * read; getAppUsageRate divides by its duration.
     */
    private TimeRange timeRange;
    AppIconCache itemCounter;
    private UidTrafficStore statsQuery;
    /**
     * Kept across rebuilds because buildItems derives the next state from the previous one and the
     * click handler toggles it.
     */
    BlockedAppsListState expandState = BlockedAppsListState.EMPTY;

    public BlockedAppsListView(Context context) {
        super(context);
    }

    public BlockedAppsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlockedAppsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Usage per hour over the current stats range, or -1 when there is no sample
    long getAppUsageRate(int id) {
        TrafficSample sample = appStatsByUid.get(id);

        if (sample == null) {
            return -1;
        }

        // Example: a total of 500 over a duration of 1,800,000 ms (half an hour) gives 3600000 *
        // 500 / 1800000 = 1000 per hour; a small total over a long span can round down to 0.
        long allTimeCount = timeRange.getDuration();
        assert allTimeCount > 0;
        return (allTimeCount > 0 ? (3600000L * sample.total() / allTimeCount) : -1);
    }

    /**
     * Fills items with used apps in order of falling rate, then restricted apps by label, and
     * appends the other apps by label only when the returned state is EXPANDED or FORCED_EXPANDED.
     */
    private BlockedAppsListState buildItems(List<AppEntry> items, BlockedAppsListState expandState) {
        Set<AppEntry> flaggedEntries = appManager.getApps(3);
        List<AppEntry> usedListItems = new ArrayList<AppEntry>();
        List<AppEntry> restrictedListItems = new ArrayList<AppEntry>();
        List<AppEntry> otherListItems = new ArrayList<AppEntry>();

        for (AppEntry app : flaggedEntries) {
            // System apps that have children are left out; every other flagged app goes into
            // exactly one of the three groups, checked in order.
            if (app.isFlagged() && !(app.hasChildren() && app.isSystem())) {
                // A rate of -1 (no sample) or 0 fails this test, so such apps fall through to the
                // restriction check.
                if (getAppUsageRate(app.getUid()) > 0) {
                    usedListItems.add(app);
                    continue;
                }
                if (statsManager.isAnyUidRestricted(app.getUids())) {
                    restrictedListItems.add(app);
                    continue;
                }
                otherListItems.add(app);
            }
        }

        Collections.sort(usedListItems, new Comparator<AppEntry>() {
            public int compare(AppEntry a1, AppEntry a2) {
                long usageRate1 = getAppUsageRate(a1.getUid());
                long usageRate2 = getAppUsageRate(a2.getUid());
                if (usageRate1 == usageRate2) return a1.getLabel().compareToIgnoreCase(a2.getLabel());
                // Higher rates sort first; equal rates fall back to a case-insensitive label
                // order.
                return usageRate1 < usageRate2 ? 1 : -1;
            }
        });

        for (AppEntry listItem : usedListItems) {
            items.add(listItem);
        }

        Collections.sort(restrictedListItems, new Comparator<AppEntry>() {
            public int compare(AppEntry a1, AppEntry a2) {
                return a1.getLabel().compareToIgnoreCase(a2.getLabel());
            }
        });

        for (AppEntry listItem : restrictedListItems) {
            items.add(listItem);
        }

        // Sized from the used and restricted rows only, since the other apps have not been
        // appended yet.
        itemCounter.resize(items.size());

        if (items.isEmpty()) {
            // With no used or restricted rows there is no collapsed view to offer, so any other
            // apps are shown forced open.
            expandState = otherListItems.isEmpty() ? BlockedAppsListState.EMPTY
                    : BlockedAppsListState.FORCED_EXPANDED;
        } else {
            if (otherListItems.isEmpty()) {
                expandState = BlockedAppsListState.NOTHING_TO_EXPAND;
            } else {
                // COLLAPSED and EXPANDED fall through the default and keep the user's last choice;
                // for example, a previous EMPTY with both kinds of rows now becomes COLLAPSED.
                switch (expandState) {
                    case NOTHING_TO_EXPAND:
                    case EMPTY:
                        expandState = BlockedAppsListState.COLLAPSED;
                        break;
                    case FORCED_EXPANDED:
                        expandState = BlockedAppsListState.EXPANDED;
                        break;
                    default:
                }
            }
        }

        if (expandState == BlockedAppsListState.EXPANDED
                || expandState == BlockedAppsListState.FORCED_EXPANDED) {
            Collections.sort(otherListItems, new Comparator<AppEntry>() {
                public int compare(AppEntry a1, AppEntry a2) {
                    return a1.getLabel().compareToIgnoreCase(a2.getLabel());
                }
            });

            for (AppEntry listItem : otherListItems) {
                items.add(listItem);
            }
        }

        return expandState;
    }

    final boolean refreshStats() {
        boolean gotStats = false;

        // Nothing changes until the query is ready, so the previous map and range stay in use and
        // the caller skips rebuilding.
        if (statsQuery.isReady()) {
            List<TrafficSample> summaries = statsQuery.detach();
            gotStats = true;

            appStatsByUid.clear();
            timeRange = new TimeRange(statsQuery.owner.getStart(), (TimeRange.now() - statsQuery.owner.getStart()));

            for (TrafficSample sample : summaries) {
                appStatsByUid.put(sample.getUid(), sample);
            }

        }

        return gotStats;
    }

    final void updateAdapter() {
        List<AppEntry> listItems = new ArrayList<AppEntry>();
        expandState = buildItems(listItems, expandState);
        getBlockedAppsAdapter().setData(listItems, expandState);
    }

    /**
     * Disposes any earlier query before asking for traffic from seven days back over an eight-day
     * span, so the window runs past now. On timeout the whole request is made again, which moves
     * the window forward.
     */
    final void getRecentStats() {
        if (statsQuery != null) {
            statsQuery.dispose();
        }
        TimeRange timeRange = new TimeRange(TimeRange.now()
                - (7 * 24 * 3600 * 1000L), 8 * 24 * 3600 * 1000L);
        TrafficSelector selector = new TrafficSelector();
        statsQuery = statsManager.requestUsage(timeRange, selector, new Scheduler() {
            @Override
            public final void onTask(TrafficTask task) {
                // Scheduled results rebuild the list only when refreshStats actually read new
                // samples.
                if (refreshStats()) {
                    updateAdapter();
                }
            }
        });
        statsQuery.setTask(new TimeoutCallback() {
            @Override
            public final void onTimeout() {
                getRecentStats();
            }
        });
        statsQuery.setActive(true);

        // Covers the case where the new query already has results, since no scheduled task may
        // follow for them.
        if (refreshStats()) {
            updateAdapter();
        }
    }

    /**
     * The adapter must be set before getRecentStats, because updateAdapter reaches it through
     * getBlockedAppsAdapter, which returns null without one.
     */
    public final void setupAdapter() {
        BlockedAppsAdapter adapter = new BlockedAppsAdapter(this, getContext());
        setAdapter(adapter);
        getRecentStats();
    }

    public final void handleVisibility(VisibilityAction vAction) {
        switch(vAction) {
            // The list is rebuilt even if refreshStats finds nothing new, so app changes missed
            // while hidden are picked up.
            case SHOW:
                appObserver.subscribe();
                statsQuery.setActive(true);
                refreshStats();
                updateAdapter();
                getBlockedAppsAdapter().notifyDataSetChanged();
                break;
            case HIDE:
                appObserver.unsubscribe();
                statsQuery.setActive(false);
                break;
            // Disposes the query and releases the icon cache; itemCounter is set to null so a
            // second REMOVE skips the release.
            case REMOVE:
                statsQuery.dispose();
                if (itemCounter != null) {
                    itemCounter.release();
                    itemCounter = null;
                }
        }
    }

    public BlockedAppsAdapter getBlockedAppsAdapter() {
        ListAdapter adapter = getAdapter();

        if (adapter == null) {
            return null;
        }

        if (adapter instanceof BlockedAppsAdapter) {
            return (BlockedAppsAdapter)adapter;
        }

        // Any adapter that is not a BlockedAppsAdapter is assumed to be a wrapper, such as the one
        // ListView adds for header or footer views.
        return (BlockedAppsAdapter)(((WrapperListAdapter) adapter).getWrappedAdapter());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The managers are fetched here rather than in the constructors, so every constructor path
        // gets them once inflation ends.
        appManager = ApplicationManager.getInstance(getContext());
        statsManager = WebTrafficManager.getOrCreate(getContext());
        itemCounter = new AppIconCache(getContext(), 24);

        appObserver = new ManagerListener(getContext()) {
            @Override
            public final void onManagerUpdated(ApplicationManager manager) {
                // Any app change rebuilds the rows from the stats already in appStatsByUid,
                // without a new query.
                updateAdapter();
            }
        };

        setOnItemClickListener(new OnItemClickListener() {
            public final void onItemClick(AdapterView a, View v, int position, long id) {
                if (v.getId() == R.id.v2_blocked_apps_item_expand_collapse) {
                    // Taps on this row are ignored in FORCED_EXPANDED, NOTHING_TO_EXPAND and
                    // EMPTY, since buildItems would override the choice anyway.
                    if (expandState == BlockedAppsListState.COLLAPSED
                            || expandState == BlockedAppsListState.EXPANDED) {
                        // User has tapped the expand/collapse item
                        expandState = expandState == BlockedAppsListState.COLLAPSED ?
                                BlockedAppsListState.EXPANDED : BlockedAppsListState.COLLAPSED;
                        updateAdapter();
                    }
                } else {
                    // A tap anywhere on an app row flips that row's checkbox, if it has one.
                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.app_enabled);
                    if (checkBox != null) {
                        checkBox.toggle();
                    }
                }
            }
        });
    }

}
