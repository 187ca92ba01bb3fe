/*
 * Hosts the main screen: a pager whose tab strip holds a day picker, a month picker and a
 * charge-up tab, plus a savings switch in the action bar. The pickers push the chosen time range
 * into the daily and monthly fragments, which register themselves through the host callbacks and
 * report their own time back to the pickers. Launch intents and stored settings set a pending VPN
 * approval action in onCreate or onNewIntent, and onResume consumes it while walking a chain of
 * screens that may claim the foreground. The pause and resume pair hides and shows the switch and
 * pickers, and the menu may rebuild the switch at any time.
 */
package com.opera.max.ui.v2;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;

import com.opera.max.BoostUIService;
import com.opera.max.PreinstallDiscovery;
import com.opera.max.R;
import com.opera.max.ServerCapacity;
import com.opera.max.ui.v2.dialogs.DialogDisconnectConfirmation;
import com.opera.max.ui.v2.dialogs.DialogVpnApproval;
import com.opera.max.util.ByteFormatter;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.DataReminder;
import com.opera.max.web.Ipv6Manager;
import com.opera.max.web.Ipv6StateListener;
import com.opera.max.web.VpnApprovalChecker;
import com.opera.max.web.VpnPermissionActivity;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebStatsMonitor;

public class MainActivity extends VpnPermissionActivity implements DailyHost, MonthlyFragmentListener {

	private SavingsOnOffButton mSavingsButton;
	DailyTimelineFragment dayListener;
	MonthlyUsageFragment monthListener;
	DayPicker dayPicker;
	MonthPicker monthPicker;
	View chargeUpTab;
	boolean resumed;

	private ViewPager mViewPager;
	private DisplayMode pendingAction;
	private PagerViewTabStrip mTabStrip;
	private boolean savingsOffShown;

	/**
	 * Sends one visibility action to the switch and both pickers. Each may be null: the switch
	 * before the menu is built, and all three when onCreate finished early for the first-run
	 * screen and onDestroy still runs.
	 */
	private void setSavingsState(VisibilityAction action) {
		if (mSavingsButton != null)
			mSavingsButton.applyVisibility(action);

		if (dayPicker != null)
			dayPicker.onPickerEvent(action);

		if (monthPicker != null)
			monthPicker.onPickerEvent(action);
	}

	public MainActivity() {
		super(false);
	}

	/**
	 * Registered only between onResume and onPause. A true CLIENT_DISCONNECTED closes the screen;
	 * any other change, including a false CLIENT_DISCONNECTED, checks again whether the forced
	 * update screen must be shown.
	 */
	private final NoOpSettingListener vpnStateListener = new NoOpSettingListener() {
		@Override
		public final void onOptionChanged(SettingKey key, boolean value) {
			if (key == SettingKey.CLIENT_DISCONNECTED && value) {
				finish();
			} else {
				// Bring up the update screen
				ForceUpdateActivity.launchIfNeeded(MainActivity.this);
			}
		}
	};

	/**
	 * Maps the integer action extra to a page: 0 and 3 open the first page and 2 opens the third,
	 * with no animation; other values change nothing. Value 3 also asks for a direct VPN approval
	 * request on the next onResume, but it does not replace an action already pending, such as the
	 * dialog chosen in onCreate for value 4.
	 */
	private void handleLaunchIntent(Intent intent) {
		if (intent != null && intent.hasExtra("com.opera.max.mad")) {
			assert (mViewPager != null);
			if (mViewPager != null) {
				int mad = intent.getIntExtra("com.opera.max.mad", -1);
				assert (mad != -1);
				switch (mad) {
					case 0:
						mViewPager.setCurrentItem(0, false);
						break;
					case 2:
						mViewPager.setCurrentItem(2, false);
						break;
					case 3:
						mViewPager.setCurrentItem(0, false);
						if (pendingAction == null)
							pendingAction = DisplayMode.DIRECT;
						break;
				}
			}
		}
	}

	/**
	 * Closes any of these dialogs that may be open, so the VPN approval dialog or request started
	 * right after in onResume is not stacked behind them.
	 */
	private void showPendingDialogs() {
		AdblockWarningDialog.dismissWarning(this);
		NoSavingsInfoDialog.dismissDialog(this);
		ShareDialogFragment.dismissShareDialog(this);
		DialogDisconnectConfirmation.dismiss(this);
	}

	/**
	 * Clears the daily target, so picker results that arrive after the fragment is gone are
	 * dropped.
	 */
	@Override
	public final void onFragmentDestroyed2() {
		dayListener = null;

	}

	/**
	 * The daily fragment reports its time here so the day picker's label follows it; this is the
	 * reverse of the day picker listener set in onCreate.
	 */
	@Override
	public final void onTimeChanged2(long time) {
		assert (dayPicker != null);
		if (dayPicker != null)
			dayPicker.setSelectedTime(time);
	}

	@Override
	public final void onFragmentAttached(DailyTimelineFragment listener) {
		dayListener = listener;
	}

	@Override
	public final void onFragmentCreated(MonthlyUsageFragment listener) {
		monthListener = listener;
	}

	/**
	 * Same sync as for the day picker, from the monthly fragment to the month picker.
	 */
	@Override
	public final void onTimeChanged(long time) {
		assert (monthPicker != null);
		if (monthPicker != null)
			monthPicker.setSelectedTime(time);
	}

	@Override
	public final void onFragmentDestroyed() {
		monthListener = null;
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);

		PreinstallDiscovery.disable(this);

		// When the first-run screen is started, this instance finishes before any view or listener
		// exists.
		if (FirstRunScreen.startIfNeeded(this)) {
			finish();
			return;
		}

		// The disconnected flag is cleared on every launch. If VPN had been approved when the
		// client disconnected but approval is needed again now, onResume will request it directly.
		if (SettingsHelper.getOption(this, SettingKey.CLIENT_DISCONNECTED)) {
			SettingsHelper.setClientDisconnected(this, false);

			if (AppSettings.getInstance(this).vpnApprovedOnClientDisconnect.getValue()) {
				if (VpnApprovalChecker.needsApproval(this))
					pendingAction = DisplayMode.DIRECT;
			}
		}

		Intent intent = getIntent();

		if (intent != null) {
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
				// Launched from history: drop the stale action extra
				intent.removeExtra("com.opera.max.mad");
			}

			// Action 4 asks for the approval dialog instead of a direct request, unless the reboot
			// setting turns that off. It is read after the history check, so a screen reopened
			// from history never triggers it.
			if (intent.getIntExtra("com.opera.max.mad", -1) == 4
					&& !AppSettings.getInstance(this).dontShowVpnApprovalOnReboot.getValue())
				pendingAction = DisplayMode.DIALOG;
		}

		if (SettingsHelper.getOption(this, SettingKey.FIRST_RUN_EXPERIENCE_SHOWN))
			SettingsHelper.enableAutoStart(this);

		// If needed, initialize Boost UI
		BoostUIService.startIfAutoStart(this);

		// Cancel any data reminder there may be around
		DataReminder.getInstance(this).stop();

		setContentView(R.layout.v2_activity);

		final ActionBar ab = getActionBar();
		ab.setDisplayShowTitleEnabled(false);

		mViewPager = (ViewPager) findViewById(R.id.v2_view_pager);
		// A limit of 3 keeps pages up to three away alive, so the tab pages and the fragments they
		// register stay in place while paging.
		mViewPager.setOffscreenPageLimit(3);

		MainPagerAdapter mPagerAdapter = new MainPagerAdapter(this);
		mViewPager.setAdapter(mPagerAdapter);

		mTabStrip = (PagerViewTabStrip) findViewById(R.id.v2_page_tabs);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		dayPicker = (DayPicker) inflater.inflate(R.layout.v2_day_picker, mTabStrip, false);
		// Picker results reach only a registered fragment; a result that arrives while none is
		// registered is dropped.
		dayPicker.setListener(new ResultListener() {
			@Override
			public final void onResult(TimeRange result) {
				if (dayListener != null)
					dayListener.setRange(result);
			}
		});
		dayPicker.selectDefault();

		monthPicker = (MonthPicker) inflater.inflate(R.layout.v2_month_picker, mTabStrip, false);
		monthPicker.setListener(new ResultListener() {
			@Override
			public final void onResult(TimeRange result) {
				if (monthListener != null)
					monthListener.setPeriod(result);
			}
		});
		monthPicker.selectDefault();
		// The first page starts selected, so the month picker and the charge-up tab start
		// disabled. The tab strip listener then enables the newly selected view and disables the
		// previous one.
		monthPicker.setEnabled(false);

		chargeUpTab = inflater.inflate(R.layout.v2_tab_view_charge_up, mTabStrip, false);
		chargeUpTab.setEnabled(false);

		mTabStrip.setup(mViewPager, mPagerAdapter);
		mTabStrip.setListener(new CarouselListener() {
			@Override
			public final void onSelectionChanged(View unselectedView, int position, View selectedView) {
				unselectedView.setEnabled(false);
				selectedView.setEnabled(true);

				switch (position) {
					case 0:
						UsageEventLogger.logDailyTabDisplayed();
						break;
					case 1:
						UsageEventLogger.logMonthlyTabDisplayed();
						break;
					case 2:
						UsageEventLogger.logChargeUpTabDisplayed();
						break;
				}
			}
		});

		// Added here and removed in onDestroy, so it lasts the whole activity; its callback acts
		// only while resumed.
		Ipv6Manager.getInstance(getApplicationContext()).addListener(savingsStateListener);

		// Runs after the pager exists, because handleLaunchIntent needs it to switch pages.
		handleLaunchIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu can be built more than once. The old switch is hidden if it is showing, then
		// removed, and the new switch is shown below only when resumed, matching what onResume and
		// onPause do.
		if (mSavingsButton != null) {
			if (resumed)
				mSavingsButton.applyVisibility(VisibilityAction.HIDE);

			mSavingsButton.applyVisibility(VisibilityAction.REMOVE);
			mSavingsButton = null;
		}
		getMenuInflater().inflate(R.menu.v2_menu, menu);
		View savingsView = menu.findItem(R.id.v2_menu_item_savings).getActionView();
		mSavingsButton = (SavingsOnOffButton) savingsView.findViewById(R.id.v2_switch_savings);
		mSavingsButton.setVpnPreparation(this);

		// Move the switch left if there's a permanent menu button
		if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
			Resources res = getResources();
			int padding = res.getDimensionPixelOffset(R.dimen.v2_padding_switch_savings_no_overlay_menu_right);
			// Adds the dimension on top of the existing right padding and keeps the other three
			// sides.
			mSavingsButton.setPadding(mSavingsButton.getPaddingLeft(), mSavingsButton.getPaddingTop(), padding + mSavingsButton.getPaddingRight(),
					mSavingsButton.getPaddingBottom());
		}

		if (resumed)
			mSavingsButton.applyVisibility(VisibilityAction.SHOW);

		return true;
	}

	@Override
	public void onDestroy() {
		Ipv6Manager.getInstance(getApplicationContext()).removeListener(savingsStateListener);
		setSavingsState(VisibilityAction.REMOVE);
		super.onDestroy();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		UsageEventLogger.logSettingsMenuDisplayed();
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasExtra("notification_launched_activity")) {
			UsageEventLogger.logMasterNotificationClicked();
		}
		handleLaunchIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.v2_menu_item_preferences: {
				PreferencesActivity.start(this);
				return true;
			}
			case R.id.v2_menu_item_share: {
				// Shares the total bytes saved so far, taken from the current web stats.
				ShareDialogFragment.showShareDialog(this, ByteFormatter.getSavedBytes(WebStatsMonitor.getInstance(this).getStats()));
				return true;
			}
			case R.id.v2_menu_item_applications: {
				AppsControlActivity.start(this);
				return true;
			}
			case R.id.v2_menu_item_report_bug: {
				FeedbackExperienceActivity.start(this);
				return true;
			}
			case R.id.v2_menu_item_help: {
				IntentUtils.openUrl(this, "http://www.help.example/app");
				return true;
			}
			case R.id.v2_menu_item_disconnect: {
				DialogDisconnectConfirmation.show(this);
				return true;
			}
			// Unhandled items return false so other handlers can take them.
			default:
				return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener and savings views follow the resumed state. resumed is cleared last; the
		// IPv6 listener and onCreateOptionsMenu both read it.
		AppSettings.getInstance(this).removeListener(vpnStateListener);
		setSavingsState(VisibilityAction.HIDE);
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Cancel a VPN capacity notification if there is one.
		ServerCapacity.cancelNotification(this);

		setSavingsState(VisibilityAction.SHOW);

		AppSettings.getInstance(this).addListener(vpnStateListener);

		// Show the first run, update or migration screens if needed
		boolean foregroundAllowed = FirstRunActivity.launchIfNeeded(this);
		// Each later step runs only while foregroundAllowed is still false, so at most one of
		// these screens opens per resume. An unsupported VPN stops the chain without opening
		// anything.
		if (!foregroundAllowed)
			foregroundAllowed = ForceUpdateActivity.launchIfNeeded(this);
		if (!foregroundAllowed)
			foregroundAllowed = ForceMigrationActivity.launchIfRequired(this);

		if (!foregroundAllowed) {
			VpnStateManager vpnStateManager = VpnStateManager.getInstance(this);
			foregroundAllowed = !vpnStateManager.isVpnSupported();
		}

		if (!foregroundAllowed) {
			// Ask for VPN approval if it is missing
			if (VpnApprovalChecker.needsApproval(this)) {
				foregroundAllowed = true;

				// Needing approval always claims the foreground, but the dialog or the direct
				// request starts only when a pending action asked for it.
				if (pendingAction == DisplayMode.DIALOG) {
					showPendingDialogs();
					DialogVpnApproval.launch(this);
				} else if (pendingAction == DisplayMode.DIRECT) {
					showPendingDialogs();
					permissionFlow.startRequest();
				}
			}
		}

		// Cleared whether it was used or not, so an action applies to one resume only.
		pendingAction = null;

		if (!foregroundAllowed) {
			final Ipv6Manager ipv6Manager = Ipv6Manager.getInstance(getApplicationContext());
			if (ipv6Manager.isActive()) {
				IPv6DialogActivity.start(this);
				foregroundAllowed = true;
			}
		}

		if (!foregroundAllowed) {
			foregroundAllowed = AdblockWarningDialog.showIfNeeded(this);
		}
		// savingsOffShown turns true after the first resume, so the savings-off screen is tried
		// only on this instance's first resume, and only when the periodic GeoIP check is off.
		if (!foregroundAllowed
				&& !AppSettings.getInstance(this).getOption(SettingKey.PERIODIC_GEOIP_CHECK_ENABLED)
				&& !savingsOffShown) {
			SavingsOffActivity.launchIfVpnDirect(this);
		}

		mTabStrip.refresh();

		resumed = true;
		savingsOffShown = true;
		// The tab strip listener reports only changes, so the visible tab is logged here on every
		// resume; any page past the second counts as the charge-up tab.
		if (mViewPager.getCurrentItem() == 0)
			UsageEventLogger.logDailyTabDisplayed();
		else if (mViewPager.getCurrentItem() == 1)
			UsageEventLogger.logMonthlyTabDisplayed();
		else
			UsageEventLogger.logChargeUpTabDisplayed();
	}

	private final Ipv6StateListener savingsStateListener = new Ipv6StateListener() {
		@Override
		public final void onStateChanged(boolean active) {
			if (resumed && active) {
				IPv6DialogActivity.start(MainActivity.this);
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// The notification extra is removed after logging, so a later onStart with the same intent
		// does not count the click again.
		if (getIntent() != null && getIntent().hasExtra("notification_launched_activity")) {
			getIntent().removeExtra("notification_launched_activity");
			UsageEventLogger.logMasterNotificationClicked();
		}
		UsageEventLogger.logMainActivityDisplayed(
				VpnStateManager.getInstance(this).getRunState().name());
	}
}
