/*
 * Passes changes of the SHOW_WIFI_TRAFFIC option to its controller, which rebuilds its usage
 * requests; it ignores every other option change.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.ui.v2.NoOpSettingListener;
import com.opera.max.ui.v2.SettingKey;

final class WifiTrafficSettingListener extends NoOpSettingListener {

	final SummaryCardController controller;
	
	WifiTrafficSettingListener(SummaryCardController controller) {
		this.controller = controller;
	}
	
	@Override
	public void onOptionChanged(SettingKey key, boolean value) {
		if (key == SettingKey.SHOW_WIFI_TRAFFIC) {
			controller.refreshWatchers();
		}
	}
}
