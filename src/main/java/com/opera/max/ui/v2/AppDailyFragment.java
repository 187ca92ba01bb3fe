/*
 * Shows one app's per-day timeline, keeping the selected range, app id and icon cache in fields
 * until the view exists and pushing them into the timeline in onCreateView. Each reload switches
 * between a time-change listener and a data-change callback depending on whether the selection is
 * current, and either may reset the selection to today. Lifecycle callbacks forward show, hide and
 * remove to the timeline and log how many days were scrolled while resumed.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.AppDailyTimeline;
import com.opera.max.ui.v2.timeline.TimelineBase;
import com.opera.max.ui.v2.timeline.TimelineListener;
import com.opera.max.ui.v2.timeline.ValueListener;
import com.opera.max.util.TimeRange;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.IndexedTask;
import com.opera.max.web.TimeManager;
import com.opera.max.web.TimeoutCallback;

public class AppDailyFragment extends Fragment {

    private View emptyPromptView;
    TimelineBase timeline;
    TimeRange selectedApp;
    TimeRange lastApp;
    private AppIconCache iconsCache;
    private StateListener host;
    /**
     * Registered only by reloadTimeline; if the selection is current when it fires, the view
     * resets to today.
     */
    private IndexedTask timeChangeListener = new IndexedTask() {
        @Override
        public final void process(int startTime) {
            if (selectedApp.isCurrent())
                resetSelection();
        }
    };

    /**
     * Looks the timeline up in the current view instead of using the field, and skips forwarding
     * when the view or timeline is missing.
     */
    private void updateViewState(VisibilityAction action) {
        View view = getView();
        assert(view != null);

        if (view != null) {
            TimelineBase timeline = (TimelineBase) view.findViewById(R.id.v2_card_app_daily_timeline);
            assert (timeline != null);
            if (timeline != null)
                timeline.onVisibilityChanged(action);
        }
    }

    private boolean emptyPromptVisible = true;
    /**
     * -3 means no app id was set, and applyAppId skips pushing it then.
     */
    private int appId = -3;

    private final TimeoutCallback dataChangeListener = new TimeoutCallback() {
        @Override
        public final void onTimeout() {
            resetSelection();
        }
    };

    /**
     * Reports the selection start to the host before reloading; setSelectionAndReload reloads
     * without this report.
     */
    private void refresh() {
        if (host != null)
            host.onProgress(selectedApp.getStart());
        reloadTimeline();
    }

    private void reloadTimeline() {
        // Removing first keeps the listener from being registered twice. It is re-added only for a
        // non-current selection, while the data-change callback reaches the timeline only for a
        // current one; before the view exists, only the listener changes.
        boolean wasCurrent = selectedApp.isCurrent();
        TimeManager.getInstance().removeListener(timeChangeListener);

        if (!wasCurrent)
            TimeManager.getInstance().addListener(timeChangeListener);

        if (timeline != null) {
            timeline.setData(selectedApp, wasCurrent ? dataChangeListener : null);
            updateEmptyPrompt();
        }
    }

    private void applyAppId() {
        // The cast requires the inflated timeline to be an AppDailyTimeline.
        if (appId != -3)
            ((AppDailyTimeline) timeline).setAppId(appId);
    }

    final void updateEmptyPrompt() {
        boolean isVisible = timeline.isEmpty();
        // Visibility changes only when the cached flag differs from the timeline's emptiness.
        if (isVisible != emptyPromptVisible) {
            emptyPromptVisible = isVisible;
            emptyPromptView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public final void resetSelection() {
        setSelection(TimeRange.today());
    }

    public final void setAppId(int appId) {
        // A changed id reaches the timeline now if one exists, otherwise later in onCreateView.
        if (this.appId != appId) {
            this.appId = appId;
            if (timeline != null)
                applyAppId();
        }
    }

    public final void setSelection(TimeRange newSelection) {
        this.selectedApp = newSelection;
        refresh();
    }

    public final void setIconsCache(AppIconCache cache) {
        this.iconsCache = cache;
        if (timeline != null)
            timeline.setIconsCache(cache);
    }

    public final void setSelectionAndReload(TimeRange newSelection) {
        this.selectedApp = newSelection;
        reloadTimeline();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity is not a StateListener, host stays null and every host call is
            // skipped.
            host = (StateListener)activity;
        } catch (ClassCastException cce) {
            assert (false);
            cce.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (host != null)
            host.onStatusChanged(this);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View createdView = inflater.inflate(R.layout.v2_fragment_app_daily, container, false);
        emptyPromptView = createdView.findViewById(R.id.v2_timeline_empty_prompt);
        // Reset for each inflated view, because the old flag described the previous view's prompt.
        emptyPromptVisible = true;
        timeline = (TimelineBase) createdView.findViewById(R.id.v2_card_app_daily_timeline);

        timeline.setListener(new TimelineListener() {
            @Override
            public final void onUpdate() {
                updateEmptyPrompt();
            }
        });

        timeline.setViewListener(new ValueListener() {
            @Override
            public void onValueChanged(int time) {
                // Keeps the group range with the earliest start seen since the last resume;
                // onPause measures the scroll from it.
                TimeRange range = timeline.getGroupData(time);
                if (lastApp == null || range.getStart() < lastApp.getStart()) {
                    lastApp = range;
                }
            }
        });

        timeline.setIconsCache(iconsCache);
        applyAppId();

        // A first view defaults to today; an earlier selection is reloaded and reported to the
        // host.
        if (selectedApp == null)
            setSelection(TimeRange.today());
        else
            refresh();

        return createdView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (host != null)
            host.onReset();
    }

    @Override
    public void onDestroyView() {
        // Detaches the time listener and timeline callback so nothing reaches the torn-down view,
        // then sends REMOVE.
        TimeManager.getInstance().removeListener(timeChangeListener);

        if (timeline != null)
            timeline.setListener(null);

        updateViewState(VisibilityAction.REMOVE);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        updateViewState(VisibilityAction.HIDE);

        if (lastApp != null) {
            // Logs the day count between the earliest start viewed and the selection start, but
            // only when that count is positive.
            long timeScrolled = TimeRange.daysBetween(lastApp.getStart(), selectedApp.getStart());
            if (timeScrolled > 0)
                UsageEventLogger.logApplicationDetailsDailyTimelineScrolled(
                        String.valueOf(timeScrolled));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViewState(VisibilityAction.SHOW);
        // Cleared so each resumed period measures its own scrolling.
        lastApp = null;
    }
}
