/*
 * Three-valued target; TARGET_UNDEFINED is neither started nor stopped by the two checks.
 */
package com.opera.max.web;

enum TargetState {
	TARGET_UNDEFINED,
	 TARGET_STARTED,
	 TARGET_STOPPED;

	public final boolean isTargetStarted() {
		return this == TARGET_STARTED;
	}

	public final boolean isTargetStopped() {
		return this == TARGET_STOPPED;
	}

}
