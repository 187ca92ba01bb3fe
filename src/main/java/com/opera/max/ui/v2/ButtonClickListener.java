/*
 * Handles taps on the ChargeUp2Fragment card. It logs the remaining time in whole days, resets the
 * charge time through setChargeTime, and then opens the recharged dialog activity.
 */
package com.opera.max.ui.v2;

import android.view.View;

import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.ChargeUpManager;

final class ButtonClickListener implements View.OnClickListener {

	final ChargeUp2Fragment outer;

	ButtonClickListener(ChargeUp2Fragment outer) {
		this.outer = outer;
	}

	@Override
	public final void onClick(View v) {
		ChargeUpManager chargeUpManager = ChargeUpManager.getInstance(v.getContext());
		long autoChargeTime = chargeUpManager.getRemainingTime();
		// Remaining time rounded to the nearest whole day.
		long daysRemaining = (autoChargeTime + 43200000L) / 86400000L;
		// Example: 60 hours left gives (60 + 12) / 24 = 3 days, and 11 hours left gives 0.
		UsageEventLogger.logChargeUpClicked(Long.toString(daysRemaining));
		ChargeUpManager.getInstance(v.getContext()).setChargeTime(AppSettings.getWeekMillis(), false);
		SavingsPassRechargedDialogActivity.launch(v.getContext(), false);
	}
}
