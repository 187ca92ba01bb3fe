/*
 * Posted by FirstRunFragment.scheduleFallback; when run it marks the scan complete, slides the
 * flipper to child 1 from right to left and calls the host's onFinished.
 */
package com.opera.max.ui.v2;

import com.opera.max.R;

final class FallbackTimeoutTask implements Runnable {
	final FirstRunFragment owner;
	
	FallbackTimeoutTask(FirstRunFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
        owner.scanComplete = true;
        owner.switcher.setInAnimation(owner.getActivity(), R.anim.slide_in_right_to_left);
        owner.switcher.setOutAnimation(owner.getActivity(), R.anim.slide_out_right_to_left);
        owner.switcher.setDisplayedChild(1);
        owner.host.onFinished();
	}
}
