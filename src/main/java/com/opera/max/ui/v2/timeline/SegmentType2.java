package com.opera.max.ui.v2.timeline;

/**
 * Order of constants is kept; reordering changes ordinal values.
 */
public enum SegmentType2 {
	LINE,
	
	LINE_PARTS,

	DOTS_TOP_BOTTOM,
	
	DOT_TOP,
	
	DOT_BOTTOM,

	DOT_CENTER
}
