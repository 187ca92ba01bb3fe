/*
 * Callbacks an activity hosting AppMonthlyFragment implements; onAppChanged receives the start of
 * the newly set range.
 */
package com.opera.max.ui.v2;

public interface AppMonthlyHost {
	public void onFragmentCreated(AppMonthlyFragment fragment);

	public void onAppChanged(long appId);

	public void onFragmentDestroyed(AppMonthlyFragment fragment);
}
