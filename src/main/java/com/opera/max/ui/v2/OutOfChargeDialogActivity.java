/*
 * Shows an out-of-charge dialog with the bytes saved so far highlighted, and allows only one copy
 * at a time. A static flag, set in onStart and cleared in onStop, stops a second copy from
 * opening. The confirm button marks the dialog as shown, persists that and opens the main screen
 * on its charge-up page. Leaving by any other way stores the dismissal time as the last reminder
 * time.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.ByteFormatter;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.ChargeUpDialogControl;
import com.opera.max.web.NotificationIntents;
import com.opera.max.web.WebStatsMonitor;

public class OutOfChargeDialogActivity extends BaseVpnActivity {

	/**
	 * Shared by all instances and written through the synchronized setShowing.
	 */
	private static boolean visible = false;
	boolean userConfirmed;

	public static synchronized void start(Context context) {
		// The flag is set in onStart; a copy started before the first one shows closes itself in
		// onCreate.
		if (!visible) {
			Intent intent = new Intent(context, OutOfChargeDialogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	private static synchronized void setShowing(boolean visible) {
		OutOfChargeDialogActivity.visible = visible;
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish path closes without a transition animation.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishing inside onCreate goes straight to onDestroy, so this duplicate never reaches
		// onStop and leaves the flag set for the copy on screen.
		if (visible) {
			finish();
			return;
		}
		setContentView(R.layout.v2_dialog_out_of_charge);
		setFinishOnTouchOutside(false);

		Button button;

		button = (Button) findViewById(R.id.v2_out_of_charge_dialog_left_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				finish();
			}
		});

		userConfirmed = false;

		button = (Button) findViewById(R.id.v2_out_of_charge_dialog_right_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Set first so that onStop records no reminder time for this dismissal.
				userConfirmed = true;

				ChargeUpDialogControl dialogControl = ChargeUpDialogControl.getInstance(getApplicationContext());
				dialogControl.dialogShown = true;
				dialogControl.persist();

				Intent intent = NotificationIntents.createMainIntent(dialogControl.appContext);
				// Action value 2 makes MainActivity's launch handling open its third page, the
				// charge-up tab.
				intent.putExtra("com.opera.max.mad", 2);
				dialogControl.appContext.startActivity(intent);

				finish();
			}
		});

		TextView textView = (TextView) findViewById(R.id.v2_out_of_charge_dialog_content_text);
		String template = getResources().getString(R.string.v2_dialog_out_of_charge_content);
		long savedBytes = ByteFormatter.getSavedBytes(WebStatsMonitor.getInstance(getApplicationContext()).getStats());
		// When nothing was saved, a message without an amount replaces the template.
		if (savedBytes == 0) {
			textView.setText(R.string.v2_dialog_out_of_charge_content_no_savings);
		} else {
			String savedString = ByteFormatter.formatBytes(savedBytes, savedBytes);
			String formatted = String.format(template, savedString);
			int start = formatted.indexOf(savedString);
			assert (start != -1);
			if (start != -1) {
				// Highlight the saved amount and draw its unit smaller, without the separating space
				SpannableStringBuilder ssb = new SpannableStringBuilder(formatted);
				int end = start + savedString.length();
				// Example with a saved string of "12 MB" at start 10: end is 15 and the space is
				// at 12. Deleting the space gives "12MB" and end 14, so the highlight covers 10 to
				// 14 and the 70% size covers the unit from 12 to 14. Without a space the whole
				// amount is highlighted at full size.
				int numberEnd = savedString.lastIndexOf(' ');
				if (numberEnd != -1) {
					numberEnd += start;
					ssb.delete(numberEnd, numberEnd + 1);
					end--;
				}
				ssb.setSpan(new TextAppearanceSpan(this, R.style.v2_text_appearance_charge_up_2_message_saved), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (numberEnd != -1)
					ssb.setSpan(new RelativeSizeSpan(0.7f), numberEnd, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				textView.setText(ssb, TextView.BufferType.SPANNABLE);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		setShowing(true);
		UsageEventLogger.logOutOfSavingsDialogDisplayed();

		// Clear the last remind time while the dialog is visible
		ChargeUpDialogControl dialogControl = ChargeUpDialogControl.getInstance(getApplicationContext());
		dialogControl.lastRemindTime = -1;
		dialogControl.persist();
	}

	@Override
	public void onStop() {
		super.onStop();
		setShowing(false);

		if (!userConfirmed) {
			// Remember when the dialog was left without confirming
			ChargeUpDialogControl dialogControl = ChargeUpDialogControl.getInstance(getApplicationContext());
			// elapsedRealtime counts from boot, not wall-clock time.
			dialogControl.lastRemindTime = SystemClock.elapsedRealtime();
			dialogControl.persist();
		}

	}

}
