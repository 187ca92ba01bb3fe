package com.opera.max.web;

/**
 * Savings state given by the charge level, stamped on each NetworkState: NORMAL while charged,
 * CRITICAL when low, EXPIRED when out of charge. The traffic database stores them as 0, 1 and 2.
 */
public enum ChargeUpNotifier {
	/**
	 * The stored numbers follow this order; keep it and add new states only at the end.
	 */
	NORMAL,
	CRITICAL,
	EXPIRED;

	public static ChargeUpNotifier forLevel(ChargeLevel level) {
		switch (level) {
			case OUT_OF_CHARGE:
				return EXPIRED;
			case LOW:
				return CRITICAL;
			// Every level but OUT_OF_CHARGE and LOW counts as NORMAL.
			default:
				return NORMAL;
		}
	}

	/**
	 * Out of charge: traffic is not saved, so it is tagged limited.
	 */
	public final boolean isRestricted() {
		return this == EXPIRED;
	}

	/**
	 * Savings still run, fully or low.
	 */
	public final boolean isEnabled() {
		return this != EXPIRED;
	}
}
