package com.opera.max.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Intents for system settings screens.
 */
public final class SettingsIntents {
	/**
	 * The screen where background data can be allowed for this app (its own data screen, else its
	 * app info), or null when the device has neither.
	 */
	public static Intent getDataSettingsIntent(Context context) {
		// The package: URI points both screens at this app.
		Uri packageUri = Uri.parse("package:" + context.getPackageName());
		Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, packageUri);
		// resolveActivity gives null when no activity handles the intent; the app info screen is
		// then tried.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
			if (intent.resolveActivity(context.getPackageManager()) == null)
				return null;
		}
		return intent;
	}
}
