/*
 * Stroke styles that TimelineSegment uses to draw vertical line runs.
 */
package com.opera.max.ui.v2.timeline;

public enum LineStyle {
	SOLID,
	DOTTED
}
