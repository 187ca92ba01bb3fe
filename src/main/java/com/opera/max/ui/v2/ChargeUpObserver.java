/*
 * Forwards charge-state changes to ChargeUp2Fragment, refreshing the time left and then the card
 * state, but only while the fragment is resumed.
 */
package com.opera.max.ui.v2;

final class ChargeUpObserver implements com.opera.max.web.ChargeUpListener {

	final ChargeUp2Fragment outer;

	ChargeUpObserver(ChargeUp2Fragment outer) {
		this.outer = outer;
	}

	@Override
	public final void onChargeStateChanged() {
		if (this.outer.isResumed) {
			this.outer.updateTimeLeft();
			this.outer.updateCardState();
		}
	}
}
