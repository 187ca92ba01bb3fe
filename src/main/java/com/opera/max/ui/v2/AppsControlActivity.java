/*
 * Shows the list of blocked apps, opened with a slide-in and closed with the reverse slide.
 * onCreate inflates a header and a footer view, adds them to the list and then calls setupAdapter.
 * Pause, resume and destroy forward HIDE, SHOW and REMOVE to the list through dispatchVisibility,
 * and the Up button finishes the activity.
 */
package com.opera.max.ui.v2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.opera.max.R;
import com.opera.max.util.UsageEventLogger;

public class AppsControlActivity extends BaseVpnActivity {
	
	private BlockedAppsListView blockedAppsList;

	public static void start(Context context) {
		context.startActivity(new Intent(context,
				AppsControlActivity.class));
		if (context instanceof Activity) {
			((Activity) context).overridePendingTransition(
					R.anim.slide_in_right_to_left,
					R.anim.slide_out_right_to_left);
		}
	}

	@Override
	public void finish() {
		super.finish();

		overridePendingTransition(R.anim.slide_in_left_to_right,
				R.anim.slide_out_left_to_right);
	}

	@Override
	protected void onStart() {
		super.onStart();

		UsageEventLogger.logBlockedAppsActivityDisplayed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.v2_activity_apps_control);

		blockedAppsList = (BlockedAppsListView) findViewById(R.id.blocked_apps_list);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Header and footer are inflated against the list for its layout params but not attached;
		// addHeaderView and addFooterView attach them.
		View appsHeader = inflater.inflate(R.layout.v2_blocked_apps_applications_view_header, blockedAppsList, false);
		appsHeader.setOnClickListener(null);
		// Header and footer are disabled, so they don't act like list rows.
		appsHeader.setEnabled(false);
		View appsFooter = inflater.inflate(R.layout.v2_blocked_apps_applications_view_footer, blockedAppsList, false);
		appsFooter.setOnClickListener(null);
		appsFooter.setEnabled(false);
		blockedAppsList.addHeaderView(appsHeader);
		blockedAppsList.addFooterView(appsFooter);
		blockedAppsList.setupAdapter();
		
		final ActionBar actionBar = getActionBar();
		assert (null != actionBar);
		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onDestroy() {
		// REMOVE is sent before super.onDestroy so the list can let go of what it holds while the
		// activity still exists.
		dispatchVisibility(VisibilityAction.REMOVE);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// The Up button finishes this activity with the reverse slide from finish; other items go
		// to the superclass.
		if ((null != item) && (item.getItemId() == android.R.id.home)) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void dispatchVisibility(VisibilityAction action) {
		assert (null != blockedAppsList);
		if (null != blockedAppsList) {
			blockedAppsList.handleVisibility(action);
		}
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

}
