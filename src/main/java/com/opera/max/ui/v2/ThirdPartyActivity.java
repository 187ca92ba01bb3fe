/*
 * Screen that shows a bundled HTML page of licences in a WebView, opened and closed with
 * horizontal slide animations.
 */
package com.opera.max.ui.v2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.opera.max.R;

public class ThirdPartyActivity extends BaseVpnActivity {
	public static void start(Context context) {
		Intent intent = new Intent(context, ThirdPartyActivity.class);
		context.startActivity(intent);

		// Transitions can only be overridden on an Activity, so from any other context the screen
		// opens with the default animation.
		if (context instanceof Activity) {
			((Activity) context).overridePendingTransition(
					R.anim.slide_in_right_to_left,
					R.anim.slide_out_right_to_left);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Plays the reverse of the opening slide whenever the screen closes through finish,
		// including the up arrow.
		overridePendingTransition(
				R.anim.slide_in_left_to_right,
				R.anim.slide_out_left_to_right);
	}

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.v2_activity_third_party);

		ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
		}

		this.webView = (WebView) findViewById(R.id.webview);
		// Loads from the app's assets folder, so no network is needed.
		this.webView.loadUrl("file:///android_asset/licenses/licenses.html");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow closes the screen rather than navigating to a parent.
		if (item != null && item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
