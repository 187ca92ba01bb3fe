/*
 * Block states; UNBLOCKED is implied by a missing BackgroundInfo entry.
 */
package com.opera.max.web;

public enum BlockStatus {
	UNBLOCKED, BLOCKED, TEMP_UNBLOCKED, TEMP_BLOCKED;
}
