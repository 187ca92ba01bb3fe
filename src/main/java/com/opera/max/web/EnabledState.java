/*
 * Two-valued enabled flag; isEnabled() is true only for ENABLED.
 */
package com.opera.max.web;

public enum EnabledState {
	ENABLED,
	 DISABLED;

	public final boolean isEnabled() {
		EnabledState enabledState = this;
		return enabledState == EnabledState.ENABLED;
	}

}
