/*
 * Shows one day's usage timeline together with a notification card and an empty-state prompt, and
 * reports the day in view to its DailyHost activity. onAttach picks up the host, onCreate builds
 * the icon cache and registers with the host, and onCreateView wires the timeline and calls
 * refresh(), which selects today and pushes it to the host and the timeline. While today is shown,
 * a TimeManager listener refreshes once that range has passed; a past range instead gives the
 * timeline a timeout callback that returns to today. onResume and onPause add and drop the VPN and
 * tethering listeners that keep the card current.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.R;
import com.opera.max.ui.v2.cards.NotificationCard;
import com.opera.max.ui.v2.dialogs.DialogDisableTethering;
import com.opera.max.ui.v2.timeline.MixedTimeline;
import com.opera.max.ui.v2.timeline.PageTab;
import com.opera.max.ui.v2.timeline.PageTabListener;
import com.opera.max.ui.v2.timeline.TimelineBase;
import com.opera.max.ui.v2.timeline.TimelineListener;
import com.opera.max.ui.v2.timeline.ValueListener;
import com.opera.max.util.TimeRange;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.ActionCallback;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.IndexedTask;
import com.opera.max.web.LooperCallback;
import com.opera.max.web.TaskCallback;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.TimeoutCallback;
import com.opera.max.web.VpnApprovalChecker;
import com.opera.max.web.VpnStateManager;

public class DailyTimelineFragment extends Fragment {
    /**
     * Null when the activity does not implement DailyHost; every use checks for null first.
     */
    DailyHost host;

    TimelineBase timeline;
    private NotificationCard notificationCard;
    private View emptyPrompt;

    /**
     * The range the timeline shows; refresh() sets it to today and setRange() to any other range.
     */
    TimeRange currentRange;

    private AppIconCache iconCache;

    /**
     * Registered only while the shown range is not past; once it has passed, refresh() moves the
     * view to a fresh today range.
     */
    private IndexedTask timeChangeListener = new IndexedTask() {
        @Override
        public final void process(int index) {
            if (currentRange.isPast()) {
                refresh();
            }
        }
    };

    /**
     * Resets to today, tells the host the new start time, then rebinds the timeline; runs on view
     * creation, on day rollover and when the history timeout fires.
     */
    final void refresh() {
        currentRange = TimeRange.today();

        if (host != null) {
            host.onTimeChanged2(currentRange.getStart());
        }

        updateTimeline();
    }

    /**
     * Forwards the action to the timeline, then SHOW adds the VPN and tethering listeners and
     * refreshes the card at once, since state may have changed while hidden, and HIDE removes them
     * in reverse order. Any other action, such as REMOVE from onDestroyView, reaches only the
     * timeline.
     */
    private void setCardState(VisibilityAction state) {
        View v = getView();
        // The asserts fire only when assertions are enabled; otherwise the null check just skips
        // the work.
        assert (v != null);
        if (v != null) {
            TimelineBase timeline = (TimelineBase) v.findViewById(R.id.v2_card_mixed_timeline);
            assert (timeline != null);
            if (timeline != null) {
                timeline.onVisibilityChanged(state);
            }

            Context context = v.getContext();
            VpnStateManager vpnStateManager = VpnStateManager.getInstance(context);
            TetheringManager tetheringManager = TetheringManager.getInstance(context);
            switch (state) {
                case SHOW:
                    vpnStateManager.addLooperCallback(vpnStateListener);
                    vpnStateManager.addAction(vpnConnectionListener);
                    tetheringManager.addListener(tetheringListener);
                    updateNotificationCard();
                    break;
                case HIDE:
                    tetheringManager.removeListener(tetheringListener);
                    vpnStateManager.removeAction(vpnConnectionListener);
                    vpnStateManager.removeLooperCallback(vpnStateListener);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Removing before adding leaves exactly one registration for a current range and none for a
     * past one. Only past ranges hand the timeline refreshListener; today passes null.
     */
    private void updateTimeline() {
        boolean browseHistory = currentRange.isPast();
        TimeManager timeManager = TimeManager.getInstance();
        timeManager.removeListener(timeChangeListener);
        if (!browseHistory) {
            TimeManager.getInstance().addListener(timeChangeListener);
        }

        // timeline is null before onCreateView, so a setRange() call made before the view exists
        // only stores the range.
        if (timeline != null) {
            timeline.setData(currentRange, browseHistory ? refreshListener : null);
            updateEmptyPrompt();
        }
    }

    /**
     * Mirrors the prompt's visibility so setVisibility runs only on a change; onCreateView resets
     * it to true for each new view, so it must match the inflated prompt's starting state.
     */
    private boolean emptyPromptVisible = true;

    final void updateEmptyPrompt() {
        boolean isEmpty = timeline.isEmpty();
        if (isEmpty != emptyPromptVisible) {
            emptyPromptVisible = isEmpty;
            emptyPrompt.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }

    private CardReason cardReason;

    /**
     * VPN approval wins over tethering when both apply, e.g. approval needed and tethering
     * available gives NEED_VPN_APPROVAL. The card is rebuilt only when the reason changes, so
     * repeated listener calls with the same state do nothing.
     */
    final void updateNotificationCard() {
        assert (notificationCard != null);
        if (notificationCard != null) {
            CardReason reason = null;
            if (VpnApprovalChecker.needsApproval(notificationCard.getContext())) {
                reason = CardReason.NEED_VPN_APPROVAL;
            } else if (TetheringManager.getInstance(notificationCard.getContext()).isTetheringAvailable()) {
                reason = CardReason.TETHERING_ACTIVE;
            }

            if (cardReason != reason) {
                cardReason = reason;
                if (reason == null) {
                    notificationCard.setVisibility(View.GONE);
                } else if (reason == CardReason.NEED_VPN_APPROVAL) {
                    notificationCard.setVisibility(View.VISIBLE);
                    notificationCard.setIcon(R.drawable.v2_icon_disconnected_48x48);
                    notificationCard.setTitle(R.string.v2_disconnected);
                    notificationCard.setMessage(R.string.v2_vpn_status_message);
                    notificationCard.setButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cast expects the host to be a MainActivity; the click is ignored
                            // once the fragment has detached.
                            MainActivity activity = (MainActivity) getActivity();
                            assert (activity != null);
                            if (activity != null) {
                                activity.requestVpnPermission();
                            }
                        }
                    });
                } else if (reason == CardReason.TETHERING_ACTIVE) {
                    notificationCard.setVisibility(View.VISIBLE);
                    notificationCard.setIcon(R.drawable.v2_icon_disconnected_48x48);
                    notificationCard.setTitle(R.string.v2_disconnected);
                    notificationCard.setMessage(R.string.v2_tethering_message);
                    notificationCard.setButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogDisableTethering.launch(v.getContext());
                        }
                    });
                }
            }
        }
    }

    /**
     * Its timeout runs refresh(), which both replaces the range and registers the time listener
     * again.
     */
    private final TimeoutCallback refreshListener = new TimeoutCallback() {
        @Override
        public final void onTimeout() {
            refresh();
        }
    };

    /**
     * All three state listeners only re-evaluate the card, so any VPN or tethering change ends in
     * the same update.
     */
    private final LooperCallback vpnStateListener = new LooperCallback() {
        @Override
        public void onLoop() {
            updateNotificationCard();
        }
    };

    private final ActionCallback vpnConnectionListener = new ActionCallback() {
        @Override
        public void onAction() {
            updateNotificationCard();
        }
    };

    private final TaskCallback tetheringListener = new TaskCallback() {
        @Override
        public void execute() {
            updateNotificationCard();
        }
    };

    /**
     * Shows any given range; unlike refresh() it does not notify the host.
     */
    public final void setRange(TimeRange range) {
        this.currentRange = range;
        updateTimeline();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the cast fails, the assert trips when enabled; otherwise host stays null and the
            // fragment runs without a host.
            host = (DailyHost) activity;
        } catch (ClassCastException e) {
            assert (false);
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cache spans onCreate to onDestroy, so it outlives any view recreated in between.
        iconCache = new AppIconCache(getActivity(), 32);

        if (host != null) {
            host.onFragmentAttached(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_fragment_daily, container, false);

        notificationCard = (NotificationCard) v.findViewById(R.id.v2_card_notification);
        emptyPrompt = v.findViewById(R.id.v2_timeline_empty_prompt);
        // A new view is compared against a visible prompt and no card reason, not against the
        // previous view's state.
        emptyPromptVisible = true;
        cardReason = null;

        timeline = (TimelineBase) v.findViewById(R.id.v2_card_mixed_timeline);
        timeline.setListener(new TimelineListener() {
            @Override
            public final void onUpdate() {
                updateEmptyPrompt();
            }
        });
        timeline.setViewListener(new ValueListener() {
            @Override
            public final void onValueChanged(int position) {
                // Maps the top row position to its group's range; a null range skips both the host
                // update and the scroll tracking.
                TimeRange topRange = timeline.getGroupData(position);
                if (topRange != null) {
                    assert (host != null);
                    if (host != null) {
                        host.onTimeChanged2(topRange.getStart());
                    }
                }

                // Keeps the earliest range scrolled to since the last onResume, which onPause
                // turns into a scroll-distance log.
                if (topRange != null && (previousRange == null || topRange.getStart() < previousRange.getStart())) {
                    previousRange = topRange;
                }
            }
        });

        timeline.setIconsCache(iconCache);

        ((MixedTimeline) timeline).setTabController(new PageTabListener() {
            @Override
            public void onTabSelected(PageTab tab) {
                ViewPager pager;
                // Tabs map to pager pages 0, 1 and 2; nothing happens when the fragment is
                // detached or the activity has no pager.
                if (getActivity() == null) {
                    pager = null;
                } else {
                    pager = (ViewPager) getActivity().findViewById(R.id.v2_view_pager);
                }
                if (pager != null) {
                    switch (tab) {
                        case PAGE_TAB_DAILY:
                            pager.setCurrentItem(0);
                            break;

                        case PAGE_TAB_MONTHLY:
                            pager.setCurrentItem(1);
                            break;

                        case PAGE_TAB_CHARGE_UP:
                            pager.setCurrentItem(2);
                            break;

                        default:
                            break;
                    }
                }
            }
        });

        // Runs before the view is returned, so the timeline has data and the host has today's
        // start from creation on.
        refresh();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulled after release so a later pass through onDestroy cannot release it twice.
        if (iconCache != null) {
            iconCache.release();
            iconCache = null;
        }

        if (host != null) {
            host.onFragmentDestroyed2();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops day-rollover refreshes and detaches timeline callbacks so nothing touches the
        // dying view; the fragment itself lives on for the next onCreateView.
        TimeManager.getInstance().removeListener(timeChangeListener);
        if (timeline != null) {
            timeline.setListener(null);
            ((MixedTimeline) timeline).setTabController(null);
        }

        setCardState(VisibilityAction.REMOVE);
        // With the card null, updateNotificationCard does nothing until a new view is created.
        notificationCard = null;
        super.onDestroyView();
    }

    private TimeRange previousRange;

    @Override
    public void onPause() {
        super.onPause();

        setCardState(VisibilityAction.HIDE);
        if (previousRange != null) {
            // Counts days from the earliest scrolled-to range to the current range and logs only
            // positive counts, as text; a count of 3 is logged as "3".
            long delta = TimeRange.daysBetween(previousRange.getStart(), currentRange.getStart());
            if (delta > 0) {
                UsageEventLogger.logDailyFragmentTimelineScrolled(String.valueOf(delta));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setCardState(VisibilityAction.SHOW);

        // Resets scroll tracking so each resume-to-pause span is measured on its own.
        previousRange = null;
    }
}
