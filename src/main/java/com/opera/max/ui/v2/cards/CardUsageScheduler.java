/*
 * Relays every scheduled traffic task to its SummaryCardController as a card redraw and ignores
 * the task's contents.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.Scheduler;
import com.opera.max.web.TrafficTask;

final class CardUsageScheduler extends Scheduler {
	
	final SummaryCardController controller;
	
	CardUsageScheduler(SummaryCardController controller) {
		this.controller = controller;
	}
	
	@Override
	public void onTask(TrafficTask task) {
		controller.notifyCardChanged();
	}
}
