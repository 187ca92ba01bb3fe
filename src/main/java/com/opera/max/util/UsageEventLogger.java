/*
 * Sends app usage events through the Flurry analytics library's FlurryAgent. Most events are named
 * by an AnalyticsEvent constant's name, while card events take a caller's string. Most carry a map
 * of string parameters keyed by AnalyticsParam names, built by buildParams from alternating keys
 * and values. startSession opens a session over HTTPS and tags it with the user id; endSession
 * closes it. Two methods build richer maps: buildAppSavingsParams works from per-app traffic
 * samples under a length cap, and logVpnSavingsOffUserClick reads the running task list.
 */
package com.opera.max.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.opera.max.web.AppEntry;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.TrafficSample;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsageEventLogger {

	public static void startSession(Context context, String userId) {
		FlurryAgent.setUseHttps(true);
		FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setUserId(userId);
	}

	public static void endSession(Context context) {
		FlurryAgent.onEndSession(context);
	}

	public static void log(Context context, AnalyticsEvent event) {
		FlurryAgent.logEvent(event.name());
	}

	/**
	 * Sends one parameter, keyed by the AnalyticsParam constant's name.
	 */
	public static void log(Context context, AnalyticsEvent event, AnalyticsParam key, String value) {
		FlurryAgent.logEvent(event.name(), buildParams(key.name(), value));
	}

	/**
	 * Reports an event whose parameters are figures.
	 */
	public static void sendEvent(AnalyticsEvent event, Map<AnalyticsParam, Float> values) {
		// Each Float becomes its String.valueOf text, e.g. 2.5f gives "2.5" and a null value gives
		// "null"; keys are the constant names.
		Map params = new HashMap(values.size());
		for (Map.Entry<AnalyticsParam, Float> value : values.entrySet()) {
			params.put(value.getKey().name(), String.valueOf(value.getValue()));
		}
		FlurryAgent.logEvent(event.name(), params);
	}

	/**
	 * boostStatus is sent as given under BOOST_STATUS.
	 */
	public static void logMainActivityDisplayed(String boostStatus) {
		Map params = buildParams(AnalyticsParam.BOOST_STATUS.name(), boostStatus);
		FlurryAgent.logEvent(AnalyticsEvent.MAIN_ACTIVITY_DISPLAYED.name(), params);
	}

	/**
	 * The map links app names to "package#bytes" strings, as built by buildAppSavingsParams.
	 */
	public static void logAppSavings(Context context, List appSavings) {
		Map params = buildAppSavingsParams(context, appSavings);
		FlurryAgent.logEvent(AnalyticsEvent.APP_SAVINGS.name(), params);
	}

	/**
	 * The three durations arrive as formatted strings and are sent unchanged.
	 */
	public static void logNetworkUsage(String wifiTime, String cellularTime, String noNetworkTime) {
		Map params = buildParams(AnalyticsParam.WIFI_TIME.name(), wifiTime, AnalyticsParam.CELLULAR_TIME.name(), cellularTime, AnalyticsParam.NO_NETWORK_TIME.name(), noNetworkTime);
		FlurryAgent.logEvent(AnalyticsEvent.NETWORK_USAGE.name(), params);
	}

	public static void logWifiUsage(String trafficUsed, String dateFrom, String dateTo) {
		Map params = buildParams(AnalyticsParam.TRAFFIC_USED.name(), trafficUsed, AnalyticsParam.DATE_FROM.name(), dateFrom, AnalyticsParam.DATE_TO.name(), dateTo);
		FlurryAgent.logEvent(AnalyticsEvent.WIFI_USAGE.name(), params);
	}

	/**
	 * Amounts and dates are sent as the caller formatted them, under five keys.
	 */
	public static void logMaxSavings(String trafficUsed, String trafficUsedSavingsOn, String trafficSaved, String dateFrom, String dateTo) {
		Map params = buildParams(AnalyticsParam.TRAFFIC_USED.name(), trafficUsed, AnalyticsParam.TRAFFIC_USED_SAVINGS_ON.name(), trafficUsedSavingsOn, AnalyticsParam.TRAFFIC_SAVED.name(), trafficSaved, AnalyticsParam.DATE_FROM.name(), dateFrom, AnalyticsParam.DATE_TO.name(), dateTo);
		FlurryAgent.logEvent(AnalyticsEvent.MAX_SAVINGS.name(), params);
	}

	public static void logDeviceNotSupported(String brand, String model, String androidVersion) {
		Map params = buildParams(AnalyticsParam.BRAND.name(), brand, AnalyticsParam.MODEL.name(), model, AnalyticsParam.ANDROID_VERSION.name(), androidVersion);
		FlurryAgent.logEvent(AnalyticsEvent.DEVICE_NOT_SUPPORTED.name(), params);
	}

	public static void logClusterNotAvailable(String clusterName, String date) {
		Map params = buildParams(AnalyticsParam.CLUSTER_NAME.name(), clusterName, AnalyticsParam.DATE.name(), date);
		FlurryAgent.logEvent(AnalyticsEvent.CLUSTER_NOT_AVAILABLE.name(), params);
	}

	/**
	 * The response goes out as its constant name, POSTPONED or AGREED.
	 */
	public static void logForceUpdateRequested(String currentVersion, UpdateResponse response) {
		Map params = buildParams(AnalyticsParam.CURRENT_VERSION.name(), currentVersion, AnalyticsParam.USER_INTERACTION.name(), response.name());
		FlurryAgent.logEvent(AnalyticsEvent.FORCE_UPDATE_REQUESTED.name(), params);
	}

	/**
	 * Same parameters as logAppSavings under a separate event name.
	 */
	public static void logAppSavingsOnVpn(Context context, List appSavings) {
		Map params = buildAppSavingsParams(context, appSavings);
		FlurryAgent.logEvent(AnalyticsEvent.APP_SAVINGS_ON_VPN.name(), params);

	}
	
	public static void logApplicationsListUsageModeChanged(String mode) {
		Map params = buildParams(AnalyticsParam.MODE.name(), mode);
		FlurryAgent.logEvent(AnalyticsEvent.APPLICATIONS_LIST_USAGE_MODE_CHANGED.name(), params);
	}
	
	public static void logApplicationDetailsDisplayed(String appName) {
		Map params = buildParams(AnalyticsParam.APP_NAME.name(), appName);
		FlurryAgent.logEvent(AnalyticsEvent.APPLICATION_DETAILS_DISPLAYED.name(), params);
	}

	/**
	 * Events without parameters send only the constant's name.
	 */
	public static void logMasterNotificationClicked() {
		FlurryAgent.logEvent(AnalyticsEvent.MASTER_NOTIFICATION_CLICKED.name());
	}

	public static void logDailyTabDisplayed() {
		FlurryAgent.logEvent(AnalyticsEvent.DAILY_TAB_DISPLAYED.name());
	}

	public static void logMonthlyTabDisplayed() {
		FlurryAgent.logEvent(AnalyticsEvent.MONTHLY_TAB_DISPLAYED.name());
	}

	public static void logBlockedAppsActivityDisplayed() {
		FlurryAgent.logEvent(AnalyticsEvent.BLOCKED_APPS_ACTIVITY_DISPLAYED.name());
	}

	public static void logChargeUpTabDisplayed() {
		FlurryAgent.logEvent(AnalyticsEvent.CHARGE_UP_TAB_DISPLAYED.name());
	}

	/**
	 * logApplicationDetailsDailyTimelineScrolled uses the same TIME_DIFF key for a different
	 * event.
	 */
	public static void logDailyFragmentTimelineScrolled(String timeDiff) {
		Map params = buildParams(AnalyticsParam.TIME_DIFF.name(), timeDiff);
		FlurryAgent.logEvent(AnalyticsEvent.DAILY_FRAGMENT_TIMELINE_SCROLLED.name(), params);
		
	}

	public static void logRateUsCardDisplayed() {
		FlurryAgent.logEvent(AnalyticsEvent.RATE_US_CARD_DISPLAYED.name());
	}

	public static void logRateUsCardClicked() {
		FlurryAgent.logEvent(AnalyticsEvent.RATE_US_CARD_CLICKED.name());
	}

	public static void logShareCardDisplayed() {
		FlurryAgent.logEvent(AnalyticsEvent.SHARE_CARD_DISPLAYED.name());
	}

	public static void logShareCardClicked() {
		FlurryAgent.logEvent(AnalyticsEvent.SHARE_CARD_CLICKED.name());
	}

	public static void logDailyPickerClicked() {
		FlurryAgent.logEvent(AnalyticsEvent.DAILY_PICKER_CLICKED.name());		
	}

	/**
	 * The daily and monthly picker events share the GESTURE_USED key and differ only in event
	 * name.
	 */
	public static void logDailyPickerDateChanged(String gestureUsed) {
		Map params = buildParams(AnalyticsParam.GESTURE_USED.name(), gestureUsed);
		FlurryAgent.logEvent(AnalyticsEvent.DAILY_PICKER_DATE_CHANGED.name(), params);	
	}

	public static void logMonthlyPickerClicked() {
		FlurryAgent.logEvent(AnalyticsEvent.MONTHLY_PICKER_CLICKED.name());	
	}

	public static void logMonthlyPickerDateChanged(String gestureUsed) {
		Map params = buildParams(AnalyticsParam.GESTURE_USED.name(), gestureUsed);
		FlurryAgent.logEvent(AnalyticsEvent.MONTHLY_PICKER_DATE_CHANGED.name(), params);	
	}

	public static void logChargeUpClicked(String daysLeft) {
		Map params = buildParams(AnalyticsParam.DAYS_LEFT.name(), daysLeft);
		FlurryAgent.logEvent(AnalyticsEvent.CHARGE_UP_CLICKED.name(), params);	
	}

	public static void logApplicationDetailsDailyTimelineScrolled(String timeDiff) {
		Map params = buildParams(AnalyticsParam.TIME_DIFF.name(), timeDiff);
		FlurryAgent.logEvent(AnalyticsEvent.APPLICATION_DETAILS_DAILY_TIMELINE_SCROLLED.name(), params);
	}

	/**
	 * The three block and unblock events each send the app name under APP_NAME.
	 */
	public static void logApplicationUnblocked(String appName) {
		Map params = buildParams(AnalyticsParam.APP_NAME.name(), appName);
		FlurryAgent.logEvent(AnalyticsEvent.APPLICATION_UNBLOCKED.name(), params);
	}

	public static void logApplicationBlockedViaAppDetails(String appName) {
		Map params = buildParams(AnalyticsParam.APP_NAME.name(), appName);
		FlurryAgent.logEvent(AnalyticsEvent.APPLICATION_BLOCKED_VIA_APP_DETAILS.name(), params);
	}

	public static void logApplicationBlockedViaBlockedPage(String appName) {
		Map params = buildParams(AnalyticsParam.APP_NAME.name(), appName);
		FlurryAgent.logEvent(AnalyticsEvent.APPLICATION_BLOCKED_VIA_BLOCKED_PAGE.name(), params);
	}

	public static void logChargeUpShareClicked() {
		FlurryAgent.logEvent(AnalyticsEvent.CHARGE_UP_SHARE_CLICKED.name());
	}

	/**
	 * The decision goes out as ALLOWED or DENIED.
	 */
	public static void logSavingsOffPageDisplayed(UserDecision decision) {
		Map params = buildParams(AnalyticsParam.DECISION.name(), decision.name());
		FlurryAgent.logEvent(AnalyticsEvent.SAVINGS_OFF_PAGE_DISPLAYED.name(), params);
	}

	public static void logVpnSavingsOnUserClick() {
		FlurryAgent.logEvent(AnalyticsEvent.VPN_SAVINGS_ON_USER_CLICK.name());
	}

	/**
	 * Reads up to ten running tasks. If the service lookup or getRunningTasks throws, tasks stays
	 * null and no event is logged.
	 */
	public static void logVpnSavingsOffUserClick(Context context) {
		ActivityManager am = null;
		List<RunningTaskInfo> tasks = null;
		try {
			am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			tasks = am.getRunningTasks(10);
		} catch(Exception ex) {
			// do nothing
		}
		
		// Entries are keyed by package name, so a later task from the same package replaces an
		// earlier one. Tasks with no base activity, or from this app's package compared ignoring
		// case, are skipped. An empty map is still logged.
		if (tasks != null) {
			HashMap<String, String> tasksMap = new HashMap<String, String>();
			for(RunningTaskInfo task : tasks) {
				String packageName = task.baseActivity == null ? null : task.baseActivity.getPackageName();
				 if (packageName == null || packageName.equalsIgnoreCase(context.getPackageName())) {
					 continue;
				 }
				 // baseActivity is non-null here, since a null one gave a null packageName and was
				 // skipped.
				 tasksMap.put(packageName, task.baseActivity.getShortClassName());
			}
			FlurryAgent.logEvent(AnalyticsEvent.VPN_SAVINGS_OFF_USER_CLICK.name(), tasksMap);
		}
	}

	/**
	 * Menu and dialog display events carry no parameters.
	 */
	public static void logSettingsMenuDisplayed() {
		FlurryAgent.logEvent(AnalyticsEvent.SETTINGS_MENU_DISPLAYED.name());		
	}

	public static void logOutOfSavingsDialogDisplayed() {
		FlurryAgent.logEvent(AnalyticsEvent.OUT_OF_SAVINGS_DIALOG_DISPLAYED.name());
	}

	public static void logNoSavingsInfoDialogDisplayed() {
		FlurryAgent.logEvent(AnalyticsEvent.NO_SAVINGS_INFO_DIALOG_DISPLAYED.name());
	}

	public static void logDisconnectConfirmationDialogDisplayed() {
		FlurryAgent.logEvent(AnalyticsEvent.DISCONNECT_CONFIRMATION_DIALOG_DISPLAYED.name());	
	}

	public static void logTetheringDialogDisplayed() {
		FlurryAgent.logEvent(AnalyticsEvent.TETHERING_DIALOG_DISPLAYED.name());		
	}

	public static void logDisableTetheringDialogDisplayed() {
		FlurryAgent.logEvent(AnalyticsEvent.DISABLE_TETHERING_DIALOG_DISPLAYED.name());		
	}

	public static void logXposedWarningDialogDisplayed() {
		FlurryAgent.logEvent(AnalyticsEvent.XPOSED_WARNING_DIALOG_DISPLAYED.name());		
	}

	public static void logAdblockWarningDialogDisplayed() {
		FlurryAgent.logEvent(AnalyticsEvent.ADBLOCK_WARNING_DIALOG_DISPLAYED.name());		
	}
	
	public static void logOverlayWarningDialogDisplayed() {
		FlurryAgent.logEvent(AnalyticsEvent.OVERLAY_WARNING_DIALOG_DISPLAYED.name());		
	}

	/**
	 * Caps the summed length of keys and values at 250 characters; the entry that reaches the cap
	 * is dropped and the loop stops. Example: with 240 counted, an entry adding 4 + 15 = 19 makes
	 * 259, so it and all later samples are left out.
	 */
	private static Map buildAppSavingsParams(Context context, List appSavings) {
		final int MAX_KEY_VALUE_LENGTH = 250;
		ApplicationManager appManager = ApplicationManager.getInstance(context);

		HashMap<String, String> entries = new HashMap<String, String>();
		int summaryLengh = 0;
		// Every element is a per-app TrafficSample; its savings are the excess sent bytes.
		for(Object obj : appSavings) {
			TrafficSample entry = (TrafficSample) obj;
			long totalSaved = ByteFormatter.getSavedBytes(entry);
			// Samples with nothing saved add no entry and nothing to the count.
			if (totalSaved != 0) {
				String appName = appManager.getAppName(entry.getUid());
				// Special uids get no AppEntry, so their value starts with the display name
				// instead of a package name.
				AppEntry app = ApplicationManager.isSpecialUid(entry.getUid()) ? null : appManager.getApp(entry.getUid());
				String mapEntry = (app != null ? app.getPackageName() : appName) +'#'+ totalSaved;
				// Two samples with the same app name both add to the count, though the map keeps
				// only the later value.
				summaryLengh += appName.length() + mapEntry.length();
				if (summaryLengh >= MAX_KEY_VALUE_LENGTH) {
					break;
				}
				entries.put(appName, mapEntry);
			}
		}
		return entries;
	}

	/**
	 * A null or empty event name sends nothing. cardNumber goes out as decimal text, e.g. 3 gives
	 * "3".
	 */
	public static void logCardEvent(String cardEvent, int cardNumber) {
		if (cardEvent == null || cardEvent.isEmpty()) {
			return;
		}
		Map params = buildParams(AnalyticsParam.CARD_NUMBER.name(), Integer.toString(cardNumber));
		FlurryAgent.logEvent(cardEvent, params);
	}

	/**
	 * The direction is RIGHT_TO_LEFT_SWIPE when rightToLeft is true, else LEFT_TO_RIGHT_SWIPE; it
	 * has the same empty-name guard as logCardEvent.
	 */
	public static void logCardSwipe(String cardEvent, int cardNumber, boolean rightToLeft) {
		if (cardEvent == null || cardEvent.isEmpty()) {
			return;
		}
		Map params = buildParams(AnalyticsParam.CARD_NUMBER.name(), Integer.toString(cardNumber), 
				AnalyticsParam.DIRECTION.name(), (rightToLeft ? "RIGHT_TO_LEFT_SWIPE" : "LEFT_TO_RIGHT_SWIPE"));
		FlurryAgent.logEvent(cardEvent, params);
	}

	/**
	 * Pairs element 2k as a key with element 2k+1 as its value, and a repeated key keeps the later
	 * value. The assert runs only when assertions are enabled. Otherwise no strings give an empty
	 * map and an odd count drops the last string, e.g. five strings give two pairs.
	 */
	private static Map buildParams(String... keyValues) {
		assert keyValues.length % 2 == 0 && keyValues.length > 0; // pairs are required as params
		Map params = new HashMap(keyValues.length / 2);
		int i = keyValues.length / 2;
		for(int k = 0; k < i; k++) {
			params.put(keyValues[2 * k], keyValues[2 * k + 1]);
		}
		return params;
	}

}
