/*
 * Shows an apps usage card for one month period and keeps it current. refresh resets the period to
 * the current month, reports its start to the host, and rebinds the card through updateCard. For
 * the current month the card gets a timeout callback that calls refresh again. For any other month
 * the fragment listens to TimeManager instead and refreshes once that period becomes the current
 * month. The card follows the fragment's lifecycle through onLifecycleEvent. The host activity
 * must implement MonthlyFragmentListener to receive the callbacks.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.R;
import com.opera.max.util.TimeRange;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.IndexedTask;
import com.opera.max.web.TimeManager;
import com.opera.max.web.TimeoutCallback;

public class MonthlyUsageFragment extends Fragment {

    /**
     * Holds the range bound to the card. It is null until the first refresh or setPeriod call.
     */
    TimeRange period;

    private AppsUsageCard usageCard;

    private MonthlyFragmentListener listener;

    private AppIconCache iconsCache;

    /**
     * Registered only while the shown period is not the current month. Each tick refreshes only if
     * that period has become the current month.
     */
    private IndexedTask timeListener = new IndexedTask() {
        @Override
        public final void process(int index) {
            if (period.isCurrentMonth()) {
                refresh();
            }
        }
    };

    /**
     * Passed to the card only for the current month. Each timeout refreshes the card.
     */
    private final TimeoutCallback usageListener = new TimeoutCallback() {
        @Override
        public final void onTimeout() {
            refresh();
        }
    };

    final void refresh() {
        // refresh always resets to the current month, replacing any period set through setPeriod.
        period = TimeRange.currentMonth();
        if (listener != null) {
            listener.onTimeChanged(period.getStart());
        }
        updateCard();
    }

    private void setCardMode(VisibilityAction mode) {
        View view = getView();
        // Does nothing when there is no view, for example before onCreateView or after the view is
        // gone.
        assert view != null;
        if (view != null) {
            AppsUsageCard card = (AppsUsageCard) view.findViewById(R.id.v2_card_apps_usage);
            assert card != null;
            if (card != null)
                card.onLifecycleEvent(mode);
        }
    }

    private void updateCard() {
        boolean isThisMonth = period.isCurrentMonth();
        // The listener is removed before the conditional add, so repeated calls do not stack
        // registrations.
        TimeManager.getInstance().removeListener(timeListener);
        if (!isThisMonth)
            TimeManager.getInstance().addListener(timeListener);

        // Before onCreateView, only the period is stored. The refresh in onCreateView then
        // replaces it with the current month.
        if (usageCard != null) {
            usageCard.bind(period, isThisMonth ? usageListener : null);
        }
    }

    public final void setPeriod(TimeRange value) {
        period = value;
        updateCard();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the host does not implement the interface, listener stays null and no callbacks
            // are made.
            listener = (MonthlyFragmentListener) activity;
        } catch (ClassCastException e) {
            assert false;
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cache is created here and released in onDestroy, so it outlives a view being
        // recreated.
        iconsCache = new AppIconCache(getActivity(), 16);

        if (listener != null)
            listener.onFragmentCreated(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_monthly, container, false);
        usageCard = (AppsUsageCard) view.findViewById(R.id.v2_card_apps_usage);
        usageCard.setIconsCache(iconsCache);
        // refresh runs after usageCard and its cache are set, so the first bind reaches the card.
        refresh();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (iconsCache != null) {
            iconsCache.release();
            iconsCache = null;
        }

        if (listener != null)
            listener.onFragmentDestroyed();
    }

    @Override
    public void onDestroyView() {
        // The time listener goes away with the view, since it only drives card updates.
        TimeManager.getInstance().removeListener(timeListener);
        setCardMode(VisibilityAction.REMOVE);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing hides the card, and resuming shows it again.
        setCardMode(VisibilityAction.HIDE);
    }

    @Override
    public void onResume() {
        super.onResume();
        setCardMode(VisibilityAction.SHOW);
    }
}
