package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LowSavingsReminderControl$OutOfChargeReminderRenewalReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LowSavingsReminderControl instance = LowSavingsReminderControl.peekInstance();
		if (instance != null) {
			// The alarm has fired, so the next out-of-charge dialog may schedule a new one.
			instance.cancelRenewal();
			instance.toastPending = true;
			instance.showReminderIfNeeded();
		}
	}

}
