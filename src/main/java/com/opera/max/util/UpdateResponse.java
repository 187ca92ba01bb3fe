/*
 * The answers logForceUpdateRequested sends, by constant name.
 */
package com.opera.max.util;

public enum UpdateResponse {
	POSTPONED,
	AGREED
}
