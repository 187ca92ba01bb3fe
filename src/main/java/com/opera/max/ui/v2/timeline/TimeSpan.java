/*
 * Mutable time range whose length is computed once; later edits to start or end don't update it.
 */
package com.opera.max.ui.v2.timeline;

final class TimeSpan {
	long start;
	long end;
	long length;

	TimeSpan(long start, long end) {
		this.start = start;
		this.end = end;
		this.length = end - start;
	}
}
