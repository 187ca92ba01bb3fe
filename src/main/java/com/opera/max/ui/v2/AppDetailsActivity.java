/*
 * Shows one app's usage in a two-tab pager, with tab 0 for days and tab 1 for months, and puts a
 * day picker and a month picker into the tab strip. handleIntent reads the app id, tab index and
 * span start from the launching intent into appId, dayRange and monthRange. pushDayState and
 * pushMonthState then hand these and the icon cache to the fragments. Fragments can register
 * before or after that state exists, so both the registration callbacks and onCreate/onNewIntent
 * push only when both sides are ready. Picker results go to the registered fragments, fragment
 * callbacks move the pickers, and lifecycle events reach the pickers as SHOW, HIDE and REMOVE.
 */
package com.opera.max.ui.v2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.TimeRange;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.AppIconCache;

public class AppDetailsActivity extends BaseVpnActivity
							    implements StateListener, AppMonthlyHost {

	/**
	 * With SINGLE_TOP and REORDER_TO_FRONT, an instance already running is brought forward and
	 * gets the extras through onNewIntent rather than a new onCreate.
	 */
	public static void start(Context context, int appId, long month, boolean byDay) {
		Intent intent = new Intent(context, AppDetailsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra(EXTRA_APP_ID, appId);
		// byDay picks tab 0, the daily tab; false picks tab 1, the monthly tab, which handleIntent
		// and the picker enabling in onCreate rely on.
		intent.putExtra(EXTRA_TAB_INDEX, byDay? 0 : 1);
		intent.putExtra(EXTRA_SPAN_START, month);
		context.startActivity(intent);
		if (context instanceof Activity) {
			((Activity) context).overridePendingTransition(
					R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
		}
	}

	private static final String EXTRA_APP_ID = "com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_APP_ID";
	private static final String EXTRA_TAB_INDEX = "com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_TAB_INDEX";
	private static final String EXTRA_SPAN_START = "com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_SPAN_START";

	/**
	 * Returns -3, the "no app" value used throughout, when the extra is missing or the intent is
	 * null; the assert only fires when assertions are enabled, so the null check still guards.
	 */
	private static int getAppIdExtra(final Intent intent) {
		assert (null != intent);
		return null != intent? intent.getIntExtra(EXTRA_APP_ID, -3) : -3;
	}

	private AppIconCache webSession;
	private ViewPager viewPager;
	MonthPicker monthPicker;
	DayPicker dayPicker;

	/**
	 * Sends the same action to both pickers whichever tab is showing.
	 */
	private void dispatchVisibility(VisibilityAction action) {
		assert (null != dayPicker);
		if (null != dayPicker) {
			dayPicker.onPickerEvent(action);
		}
		assert (null != monthPicker);
		if (null != monthPicker) {
			monthPicker.onPickerEvent(action);
		}
	}

	AppDailyFragment dayListener;
	private TimeRange dayRange;

	private int appId = -3;

	/**
	 * Needs all four values; if any is missing nothing is pushed and the fragment keeps its old
	 * state until a later push.
	 */
	private void pushDayState() {
		assert ((null != dayListener) && (null != dayRange) && (null != webSession) && (-3 != appId));
		if ((null != dayListener) && (null != dayRange) && (null != webSession) && (-3 != appId)) {
			dayListener.setIconsCache(webSession);
			dayListener.setAppId(appId);
			dayListener.setSelection(dayRange);
		}
	}

	/**
	 * Dropping the reference makes day picker results in onCreate's listener go nowhere instead of
	 * reaching a reset fragment.
	 */
	@Override
	public final void onReset() {
		dayListener = null;
	}

	@Override
	public final void onStatusChanged(AppDailyFragment dailyFragment) {
		dayListener = dailyFragment;
		// A fragment can attach while onCreate is still running, before handleIntent has set the
		// ranges; in that case the push is left to the end of onCreate.
		if ((null != webSession) && (-3 != appId) && (null != dayRange)) {
			pushDayState();
		}
	}
	
	AppMonthlyFragment monthListener;
	private TimeRange monthRange;

	private void pushMonthState() {
		assert ((null != monthListener) && (null != monthRange) && (null != webSession) && (-3 != appId));
		if ((null != monthListener) && (null != monthRange) && (null != webSession) && (-3 != appId)) {
			monthListener.setIconsCache(webSession);
			monthListener.setAppId(appId);
			monthListener.setUsage(monthRange);
		}
	}

	@Override
	public final void onFragmentCreated(AppMonthlyFragment monthlyFragment) {
		monthListener = monthlyFragment;
		if ((null != webSession) && (-3 != appId) && (null != monthRange)) {
			pushMonthState();
		}
	}

	@Override
	public final void onFragmentDestroyed(AppMonthlyFragment monthlyFragment) {
		// Clears the reference, so no state is pushed to a destroyed fragment.
		monthListener = null;
	}

	@Override
	public final void onProgress(long spanStart) {
		// Keeps the day picker's shown time in line with the span start a fragment reports.
		assert (null != dayPicker);
		if (null != dayPicker) {
			dayPicker.setSelectedTime(spanStart);
		}
	}

	@Override
	public final void onAppChanged(long spanStart) {
		assert (null != monthPicker);
		if (null != monthPicker) {
			monthPicker.setSelectedTime(spanStart);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Web/Icons cache
		webSession = new AppIconCache(this, 1);
		setContentView(R.layout.v2_activity);
		
		viewPager = (ViewPager) findViewById(R.id.v2_view_pager);
		
		AppDetailsPagerAdapter pagerAdapter = new AppDetailsPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);

		PagerViewTabStrip strip = (PagerViewTabStrip) findViewById(R.id.v2_page_tabs);
		// This local shadows the appId field, which handleIntent fills only later; the pickers get
		// their id from here.
		int appId = getAppIdExtra(getIntent());
		int initialIndex = getIntent().getIntExtra(EXTRA_TAB_INDEX, -1);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dayPicker = (DayPicker) inflater.inflate(R.layout.v2_day_picker, strip, false);
		dayPicker.setListener(new ResultListener() {

			@Override
			public final void onResult(TimeRange arg) {
				if (null != dayListener) {
					dayListener.setSelectionAndReload(arg);
				}
			}} );
		dayPicker.initAdapter(appId);
		// Tab 1 is monthly, so the month picker is enabled only for index 1 and the day picker for
		// any other value, including the -1 used when the extra is missing.
		dayPicker.setEnabled(1 != initialIndex);

		monthPicker = (MonthPicker) inflater.inflate(R.layout.v2_month_picker, strip, false);
		monthPicker.setListener(new ResultListener() {

			@Override
			public final void onResult(TimeRange arg) {
				if (null != monthListener) {
					monthListener.updateUsage(arg);
				}
			}} );
		monthPicker.initAdapter(appId);
		monthPicker.setEnabled(1 == initialIndex);

		strip.setup(viewPager, pagerAdapter);
		strip.setListener(new CarouselListener() {

			@Override
			public void onSelectionChanged(View deactivated, int index,
					View activated) {
				// The strip enables only the view of the tab that became active.
				deactivated.setEnabled(false);
				activated.setEnabled(true);
			}} );
		
		ActionBar actionBar = getActionBar();
		assert (null != actionBar);
		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			
			actionBar.setCustomView(R.layout.v2_action_view_app_specific_title);
		}

		// Sync state with incoming intent
		handleIntent(getIntent());
		// Push initial state to fragments if available
		if (null != dayListener) {
			pushDayState();
		}
		if (null != monthListener) {
			pushMonthState();
		}
	}

	@Override
	protected void onDestroy() {
		// REMOVE goes to the pickers before super.onDestroy; the icon cache is released last and
		// the field nulled so later pushes fail their null check.
		dispatchVisibility(VisibilityAction.REMOVE);
		
		super.onDestroy();
		
		if (null != webSession) {
			webSession.release();
			webSession = null;
		}
	}
	
	private void handleIntent(final Intent intent) {
		assert (null != intent);
		if (null != intent) {
			appId = getAppIdExtra(intent);
			assert (-3 != appId);
			if (appId != -3) {
				final ActionBar actionBar = getActionBar();
				assert (null != actionBar);
				if (null != actionBar) {
					final View customView = actionBar.getCustomView();
					assert (null != customView);
					if (null != customView) {
						final TextView titleView = (TextView) customView;
						titleView.setText(ApplicationManager.getInstance(this).getAppName(appId));
					}
				}
			}

			// Sync selected tab index out of incoming intent
			final int tabIndex = intent.getIntExtra(EXTRA_TAB_INDEX, -1);
			// A missing tab index (-1) skips all syncing, so on first creation the ranges stay
			// null and no push to the fragments happens.
			assert (0 == tabIndex || 1 == tabIndex);
			if (0 == tabIndex || 1 == tabIndex) {
				// Sync tab selection
				viewPager.setCurrentItem(tabIndex);
				// Sync selected time out of incoming intent
				long spanStart = intent.getLongExtra(EXTRA_SPAN_START, -1);
				assert (spanStart >= 0);
				if (spanStart >= 0) {
					long monthStart = TimeRange.getMonthStart(spanStart);
					long dayStart;
					// Adjust incoming month to day (setup default day selection)
					if ((1 == tabIndex) && (monthStart == TimeRange.getCurrentMonthStart())) {
						dayStart = TimeRange.getTodayStart();
					} else {
						dayStart = TimeRange.startOfDay(spanStart);
					}
					// Both durations are taken as the gap to the next day or month start, not a
					// fixed constant, so a 28-day and a 31-day month each get their own length.
					dayRange = new TimeRange(dayStart, TimeRange.addDays(dayStart, 1) - dayStart);
					monthRange = new TimeRange(monthStart, TimeRange.getNextMonthStart(monthStart) - monthStart);
					// The pickers get their time before the pager measures, so their titles have
					// width in the first layout.
					dayPicker.setSelectedTime(dayStart);
					monthPicker.setSelectedTime(monthStart);
				}
			}
		}		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The activity's stored intent is not replaced by super.onNewIntent, so it is set here
		// before getIntent() is read, and the new state is pushed to the fragments.
		setIntent(intent);
		// handleIntent runs first so the pushes below carry the new app id and ranges.
		handleIntent(getIntent());
		if (null != dayListener) {
			pushDayState();
		}
		if (null != monthListener) {
			pushMonthState();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// The Up button finishes this activity, which also plays the reverse slide from finish.
		if ((null != item) && (item.getItemId() == android.R.id.home)) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onPause() {
		super.onPause();

		dispatchVisibility(VisibilityAction.HIDE);
	}

	@Override
	public void onResume() {
		super.onResume();

		dispatchVisibility(VisibilityAction.SHOW);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// With no app id extra appId stays -3; when no name is found for the id, nothing is
		// logged.
		String appName = ApplicationManager.getInstance(this).getAppName(appId);
		if (appName != null) {
			UsageEventLogger.logApplicationDetailsDisplayed(appName);
		}
	}

}
