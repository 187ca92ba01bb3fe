/*
 * Shows a one-button warning dialog when the app with the checked package id is installed and
 * flagged, the HTTP proxy does not point at this device, and either an executable su binary or a
 * defined VPN is found. showIfNeeded runs these checks and shows the dialog under a fixed fragment
 * tag, and dismissWarning uses the same tag to find and close it. The message gets a tappable FAQ
 * link spliced in where the string holds %1$s. Its OK button can switch the warning off for good
 * through the showAdblockWarning setting. A usage event is logged each time the dialog starts.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.DeviceUtils;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.AppEntry;
import com.opera.max.web.ApplicationManager;

import java.io.File;

public class AdblockWarningDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Returns true only when it shows a new dialog. It returns false when the setting is off, a
	 * check fails, or a dialog with the tag already exists, so repeated calls do not stack
	 * dialogs.
	 */
	public static boolean showIfNeeded(Activity activity) {
		boolean warningPending = false;
		AppSettings appSettings = AppSettings.getInstance(activity);
		if (appSettings.showAdblockWarning.getValue()) {
			ApplicationManager appManager = ApplicationManager.getInstance();
			// A null appManager counts as the app not being installed.
			AppEntry adBlockEntry = appManager != null ? appManager.getApp("org.adblockplus.android", 0) : null;
			boolean adBlockInstalled = (adBlockEntry != null && adBlockEntry.isFlagged());
			if (adBlockInstalled) {
				String localProxyHost = System.getProperty("http.proxyHost");
				// No warning when the HTTP proxy points at this device.
				if (!(localProxyHost != null
						&& (localProxyHost.equalsIgnoreCase("localhost")
						|| localProxyHost.equals("127.0.0.1")))) {
					// The loop stops at the first directory holding an executable file named su.
					String[] suSearchPaths = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
							"/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
					// Look for an executable su binary in the usual locations.
					boolean foundSu = false;
					for (String pathPrefix : suSearchPaths) {
						File su = new File(pathPrefix, "su");
						if (su.exists() && su.canExecute()) {
							foundSu = true;
							break;
						}
					}

					// Either root or a defined VPN is enough to raise the warning.
					if (foundSu || DeviceUtils.isVpnDefined(activity)) {
						warningPending = true;
					}
				}
			}
		}

		if (warningPending && activity.getFragmentManager().findFragmentByTag("AdblockWarningDialog") == null) {
			new AdblockWarningDialog().show(activity.getFragmentManager(), "AdblockWarningDialog");
			return true;
		}

		return false;
	}

	/**
	 * Unlike showIfNeeded, this shows the dialog without checking the setting or whether a dialog
	 * with the same tag already exists.
	 */
	public static void showWarning(Activity activity) {
		new AdblockWarningDialog().show(activity.getFragmentManager(), "AdblockWarningDialog");
	}

	/**
	 * Does nothing when no fragment with the shared tag is present.
	 */
	public static void dismissWarning(Activity activity) {
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("AdblockWarningDialog");
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Set in onCreateView and read in onClick, so clicks rely on the view having been created.
	 */
	private CheckBox m_dontShowAgainBox;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ok:
				// The box must be checked to clear showAdblockWarning; otherwise showIfNeeded can
				// show the warning again later.
				if (m_dontShowAgainBox.isChecked()) {
					AppSettings appSettings = AppSettings.getInstance(getActivity());
					appSettings.showAdblockWarning.setValue(false);
				}
				dismiss();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth
		);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.v2_dialog_adblock_warning, container, false);
		TextView message = (TextView) view.findViewById(R.id.message);
		String messageText = getString(R.string.v2_dialog_adblock_warning_message);
		// The placeholder is four characters long; only its first occurrence is replaced.
		int ARG1_PLACEHOLDER_LOCATION = messageText.indexOf("%1$s");
		assert(ARG1_PLACEHOLDER_LOCATION >= 0);
		if (ARG1_PLACEHOLDER_LOCATION >= 0) {
			SpannableStringBuilder builder = new SpannableStringBuilder(messageText);
			String faq = getString(R.string.v2_faq);
			// Example: with the placeholder at 20 and a 3-character faq string, characters 20 to
			// 24 become faq, and the link span below covers 20 to 23.
			builder.replace(ARG1_PLACEHOLDER_LOCATION, ARG1_PLACEHOLDER_LOCATION + 4, faq);
			builder.setSpan(
					new URLSpan("http://www.vendor.example/help/faq"),
					ARG1_PLACEHOLDER_LOCATION,
					ARG1_PLACEHOLDER_LOCATION + faq.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			message.setText(builder, TextView.BufferType.SPANNABLE);
			// Without LinkMovementMethod the URLSpan would be drawn but would not respond to taps.
			message.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			// This should never happen. Just in case...
			message.setText(messageText);
		}
		view.findViewById(R.id.ok).setOnClickListener(this);
		m_dontShowAgainBox = (CheckBox) view.findViewById(R.id.checkbox);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so a dialog brought back to the foreground is logged again.
		UsageEventLogger.logAdblockWarningDialogDisplayed();
	}

}
