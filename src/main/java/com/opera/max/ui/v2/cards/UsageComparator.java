/*
 * Orders traffic samples by the saved bytes that ByteFormatter reports, largest first, because
 * ascending is always false: for saved bytes 5 and 10, compare returns 1, so the sample with 10
 * sorts first, and equal values give 0.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.util.ByteFormatter;
import com.opera.max.web.TrafficSample;

import java.util.Comparator;

public final class UsageComparator implements Comparator {

	private final boolean ascending;

	public UsageComparator() {
		this.ascending = false;
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		int result = 0;
		TrafficSample e0 = (TrafficSample)arg0;
		TrafficSample e1 = (TrafficSample)arg1;
		long usage0 = ByteFormatter.getSavedBytes(e0);
		long usage1 = ByteFormatter.getSavedBytes(e1);
		if (usage0 != usage1) {
			// Larger first
			if (usage0 < usage1)
				result = ascending ? -1 : 1;
			else
				result = ascending ? 1 : -1;
		}

		return result;
	}
}
