/*
 * Adds the owning uid to a received, sent and overhead byte counter; the copy constructor
 * duplicates all four values.
 */
package com.opera.max.web;

public class TrafficSample extends TrafficCounter {
	protected int uid;

	public TrafficSample(int uid, long rx, long tx, long overhead) {
		super(rx, tx, overhead);
		this.uid = uid;
	}

	public TrafficSample(TrafficSample other) {
		super(other.received, other.sent, other.overhead);
		this.uid = other.uid;
	}

	public final int getUid() {
		return this.uid;
	}
}
