/*
 * Delayed task that ChargeUp2Fragment schedules to run updateTimeLeft again when the shown
 * remaining time next changes.
 */
package com.opera.max.ui.v2;

import com.opera.max.util.DelayedTask;

final class CountdownTimer extends DelayedTask {

	final ChargeUp2Fragment outer;

	CountdownTimer(ChargeUp2Fragment outer) {
		this.outer = outer;
	}

	@Override
	protected final void execute() {
		this.outer.updateTimeLeft();
	}
}
