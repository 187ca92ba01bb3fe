package com.opera.max.web;

import com.opera.max.util.ListenerList;

/**
 * Posted entry that forwards a change to one third-party VPN listener.
 */
final class ThirdPartyVpnListenerEntry extends ListenerList.Entry {
	private final ThirdPartyVpnListener callback;

	public ThirdPartyVpnListenerEntry(ThirdPartyVpnListener listener) {
		// Handed to the entry as well as kept here with its listener type for execute().
		super(listener);
		this.callback = listener;
	}

	@Override
	protected final void execute() {
		this.callback.onThirdPartyVpnChanged();
	}
}
