/*
 * Segment states; TimelineResources maps each one to a color and a stamp bitmap.
 */
package com.opera.max.ui.v2.timeline;

public enum CompressionState {
	COMPRESSED,
	UNCOMPRESSED,
	SAVINGS_OFF,
	INACTIVE,
	ROAMING,
	WARNING
}
