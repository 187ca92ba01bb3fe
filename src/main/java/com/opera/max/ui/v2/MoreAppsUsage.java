/*
 * Aggregate sample with uid -3, drawn by AppsUsageAdapter with the more-apps layouts; total()
 * reports the largest single contribution rather than a sum.
 */
package com.opera.max.ui.v2;

import com.opera.max.web.TrafficSample;

final class MoreAppsUsage extends TrafficSample {
	private long maxEndTime = 0;

    public MoreAppsUsage() {
        super(-3, 0L, 0L, 0L);
    }
    
    @Override
    public final long total() {
        return maxEndTime;
    }
    
    @Override 
    public final boolean add(long compressed, long original, long direct) {
    	boolean result = super.add(compressed, original, direct);
    	if (result) {
    		// For compressed 100, original 300 and direct 50 the contribution is 50+100+200 = 350.
    		maxEndTime = Math.max(maxEndTime, (direct + compressed) + (original > compressed ? original - compressed : 0));
    	}
    	return result;
    }
}
