/*
 * Callback registered with WebStatsMonitor while ChargeUp2Fragment is resumed; each stats change
 * refreshes the saved-data message.
 */
package com.opera.max.ui.v2;

import com.opera.max.web.StatsCallback;

final class StatsListener implements StatsCallback {

	final ChargeUp2Fragment outer;

	StatsListener(ChargeUp2Fragment outer) {
		this.outer = outer;
	}

	@Override
	public final void onChanged() {
		this.outer.updateSavedText();
	}
}
