/*
 * Maps a remaining millisecond amount to a charge level using two fixed thresholds, and gives the
 * offset within that level's band.
 */
package com.opera.max.web;

import com.opera.max.ui.v2.AppSettings;

public enum ChargeLevel {
	OUT_OF_CHARGE,
	LOW,
	MEDIUM,
	HIGH;

	public static ChargeLevel levelFromMillis(long millis) {
		AppSettings.getWeekMillis();
		AppSettings.getWeekMillis();
		long mediumMarker = 84672000L;
		long highMarker = 423360000L;
		// Each bound is exclusive: exactly highMarker is MEDIUM, exactly mediumMarker is LOW, and
		// zero or negative is OUT_OF_CHARGE.
		if (millis > highMarker) {
			return HIGH;
		} else {
			if (millis > mediumMarker) {
				return MEDIUM;
			} else {
				if (millis > 0) {
					return LOW;
				}
			}
		}

		return OUT_OF_CHARGE;
	}

	// Millis above the lower bound of the level that the given amount falls in
	static long millisAboveLevelFloor(long millis) {
		AppSettings.getWeekMillis();
		AppSettings.getWeekMillis();
		long mediumMarker = 84672000L;
		long highMarker = 423360000L;
		// E.g. 500000000 is above highMarker and returns 76640000; LOW amounts return unchanged
		// and negatives return 0.
		if (millis <= 0L) {
			millis = 0L;
		} else if (millis > highMarker) {
			millis -= highMarker;
		} else if (millis > mediumMarker) {
			millis -= mediumMarker;
		}
		return millis;
	}

	public final boolean isOutOfCharge() {
		return this == OUT_OF_CHARGE;
	}
}
