/*
 * Last seen cumulative rx and tx byte totals for one uid, both starting at zero.
 */
package com.opera.max.web;

final class TrafficCounter2 {

	public long rxBytes;
	public long txBytes;

	TrafficCounter2() {
		this.rxBytes = 0L;
		this.txBytes = 0L;
	}

}
