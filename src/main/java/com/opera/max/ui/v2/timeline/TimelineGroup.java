/*
 * Immutable holder of two traffic counters, a time span, a uid and a per-uid app map, each read
 * through a getter.
 */
package com.opera.max.ui.v2.timeline;

import android.util.SparseArray;

import com.opera.max.web.TrafficCounter;

public final class TimelineGroup {
	private final int uid;
	
	private static final boolean assertionsDisabled;
	private final SparseArray appsByUid;
	private final TrafficCounter primaryInfo;
	private final TrafficCounter secondaryInfo;
	private final long timeSpan;

	static {
		// The assertion status is read from TimelineBuilder's class, not from this one.
		assertionsDisabled = (!TimelineBuilder.class.desiredAssertionStatus());
	}
	
	public TimelineGroup(final TrafficCounter primaryInfo, final TrafficCounter secondaryInfo, final long timeSpan, final int uid, final SparseArray appsByUid) {
		// With assertions enabled, a null counter or a null map throws AssertionError; uid and
		// timeSpan are not checked.
		if (!assertionsDisabled && (primaryInfo == null || secondaryInfo == null || appsByUid == null)) {
			throw new AssertionError();
		}
		this.primaryInfo = primaryInfo;
		this.secondaryInfo = secondaryInfo;
		this.timeSpan = timeSpan;
		this.uid = uid;
		this.appsByUid = appsByUid;
	}
	
	public final TrafficCounter getPrimaryInfo() {
		return this.primaryInfo;
	}
	
	public final TrafficCounter getSecondaryInfo() {
		return this.secondaryInfo;
	}
	
	public final long getTimeSpan() {
		return this.timeSpan;
	}
	
	public final int getUid() {
		return this.uid;
	}
	
	public final SparseArray getAppsByUid() {
		return this.appsByUid;
	}
}
