/*
 * Keeps a summary card supplied with traffic usage for one range type and time period. bind and
 * setRangeType provide the period, filter and range type. Once a period and a range type other
 * than -4 are both known, refreshWatchers replaces the two usage requests made to
 * WebTrafficManager. Both requests report to one CardUsageScheduler, and a change to the Wi-Fi
 * traffic setting re-runs refreshWatchers through WifiTrafficSettingListener. The card is redrawn
 * through bindData only while the controller is visible and has a card, and detach drops the card,
 * disposes the requests and unregisters the settings listener.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.NoOpSettingListener;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationUsageCollector;
import com.opera.max.web.Scheduler;
import com.opera.max.web.TimeoutCallback;
import com.opera.max.web.TrafficCounter;
import com.opera.max.web.TrafficSelector;
import com.opera.max.web.UidTrafficStore;
import com.opera.max.web.WebTrafficManager;

public final class SummaryCardController {

	public SummaryCard card;
	public long timeMillis;

	UidTrafficStore watcher;
	private ApplicationUsageCollector query;

	private boolean visible;
	// -4 means no range type has been set yet
	private int rangeType = -4;

	private TimeRange usagePeriod;
	private TimeoutCallback filter;
	
	private final Scheduler usageListener = new CardUsageScheduler(this);
	private final NoOpSettingListener uiListener = new WifiTrafficSettingListener(this);

	/**
	 * Disposes both requests and sets them to null so the null checks elsewhere skip them; this
	 * runs before new requests are made and on detach.
	 */
	private void releaseWatchers() {
		if (query != null) {
			query.dispose();
			query = null;
		}		
		if (watcher != null) {
			watcher.dispose();
			watcher = null;
		}
	}

	public SummaryCardController(Context context) {
		AppSettings.getInstance(context).addListener(uiListener);
		WebTrafficManager.initialize(context);
	}

	public final void detach() {
		card = null;
		releaseWatchers();
		AppSettings.peekInstance().removeListener(uiListener);
	}
	
	public final void setRangeType(int rangeType) {
		if (rangeType != -4
			&& this.rangeType != rangeType) {
			this.rangeType = rangeType;
			refreshWatchers();
		}
	}

	public final void setTimeMillis(long timeMillis) {
		if (this.timeMillis != timeMillis) {
			this.timeMillis = timeMillis;
			notifyCardChanged();
		}
	}

	public final void setCard(SummaryCard card) {
		if (this.card != card) {
			this.card = card;
			notifyCardChanged();
		}
	}

	public final void bind(TimeRange usagePeriod, TimeoutCallback filter) {
		this.usagePeriod = usagePeriod;
		this.filter = filter;

		refreshWatchers();
	}

	/**
	 * Switches the requests on or off along with visibility, so they are active only while the
	 * card is shown, and then redraws.
	 */
	public final void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			if (query != null) {
				query.setActive(visible);
			}
			if (watcher != null) {
				watcher.setActive(visible);
			}
			notifyCardChanged();
		}
	}

	/**
	 * query.detach hands over the collected counter; the result is null until a request has been
	 * made.
	 */
	public final TrafficCounter getSummary() {
		return query != null ? query.detach() : null;
	}

    final void refreshWatchers() {
    	if (usagePeriod != null && rangeType != -4) {
    		releaseWatchers();
    		
    		query = WebTrafficManager.getInstance().requestApplicationUsage(usagePeriod, 
    				TrafficSelector.forUid(rangeType, AppSettings.peekInstance().getDefaultCarrierTypes()), usageListener);
    		watcher = WebTrafficManager.getInstance().requestUsage(usagePeriod, 
    				TrafficSelector.forUid(rangeType, AppSettings.peekInstance().getDefaultCarrierTypes()), usageListener);
    		
    		if (query != null) {
    			query.setTask(filter);
    		}

    		if (visible) {
    			query.setActive(true);
    			watcher.setActive(true);
				notifyCardChanged();
			}
    	}
    }

	final void notifyCardChanged() {
		if (visible && card != null)
			card.bindData(this);
	}
}
