/*
 * Orders TrafficSample rows for AppsUsageCard according to the card's current sortMode, read on
 * every compare. The usage and savings orders are descending, fall back to each other on a tie and
 * then to the app name; the name order is case-insensitive and has no fallback.
 */
package com.opera.max.ui.v2;

import com.opera.max.web.ApplicationManager;
import com.opera.max.web.TrafficSample;

import java.util.Comparator;

final class AppUsageComparator implements Comparator {
    final AppsUsageCard card;
    private final ApplicationManager appManager;

    private AppUsageComparator(AppsUsageCard owner) {
        card = owner;
        appManager = ApplicationManager.getInstance(owner.getContext());
    }

    AppUsageComparator(AppsUsageCard owner, byte ignored) {
        this(owner);
    }

    private int compareByName(TrafficSample first, TrafficSample second) {
        return appManager.getAppName(first.getUid()).compareToIgnoreCase(appManager.getAppName(second.getUid()));
    }

    private int compareByUsed(TrafficSample first, TrafficSample second, boolean tieBreak) {
        int i = 0;
        // Bigger received-with-overhead sorts first: 500 against 200 returns -1.
        long firstValue = first.getReceivedWithOverhead();
        long secondValue = second.getReceivedWithOverhead();
        if (firstValue == secondValue) {
        	if (tieBreak) {
	        	// Passing tieBreak false stops compareByFree from calling back into this method,
	        	// so the fallback chain ends after one hop.
	        	i = compareByFree(first, second, false);
	        	if (i == 0) {
	        		return compareByName(first, second);
	        	}
	        }
            return i;
        }
        return ((firstValue >= secondValue) ? -1 : 1);
    }

    private int compareByFree(TrafficSample first, TrafficSample second, boolean tieBreak) {
        long firstValue;
        // Savings are measured as excess sent bytes in byte mode and as a percentage otherwise.
        if (card.sizeUnit.isBytes()) {
        	firstValue = first.getExcessSent();
        } else {
        	firstValue = first.getPercent();
        }

        long secondValue;
        if (card.sizeUnit.isBytes()) {
        	secondValue = second.getExcessSent();
        } else {
        	secondValue = second.getPercent();
        }

        if (firstValue == secondValue) {
        	if (tieBreak) {
	        	int i = compareByUsed(first, second, false);
	        	if (i == 0) {
	        		return compareByName(first, second);
	        	}
	        	return i;
	        }
        	return 0;
        }
        return ((firstValue >= secondValue) ? -1 : 1);
    }

    public final int compare(Object lhs, Object rhs) {
        TrafficSample first = (TrafficSample)lhs;
        TrafficSample second = (TrafficSample)rhs;
        switch (card.sortMode) {
        case BY_USED:
        	return compareByUsed(first, second, true);
        case BY_FREE:
        	return compareByFree(first, second, true);
        default:
        	// Any mode other than the two above is treated as name order.
        	assert(card.sortMode == SortOrder.BY_NAME);
        	return compareByName(first, second);
        }
    }

}
