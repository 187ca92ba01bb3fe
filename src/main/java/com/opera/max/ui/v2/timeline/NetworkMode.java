/*
 * Modes whose enabled and active flags a StateChangeSegment records.
 */
package com.opera.max.ui.v2.timeline;

public enum NetworkMode {
	ROAMING,
	TURBO
}
