/*
 * Callback fired through CallbackTask when the charge state changes.
 */
package com.opera.max.web;

public interface ChargeUpListener {
	void onChargeStateChanged();
}
