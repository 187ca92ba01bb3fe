/*
 * Loads the mixed timeline and, while live, puts savings-milestone items for the view's current,
 * pending and previous prompts at its front. It keeps a summary card controller in step with the
 * loader. The controller's range type is set at construction, and it is bound on attach, shown or
 * hidden by setActive and detached on release. Each time a timeline is built, the controller gets
 * its range length. A savings-format change resets the loader's display unit.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.ui.v2.cards.CardPosition;
import com.opera.max.ui.v2.cards.SavingsFormatListener;
import com.opera.max.ui.v2.cards.SummaryCardController;
import com.opera.max.util.DisplayMode;
import com.opera.max.util.TimeRange;
import com.opera.max.web.TimeoutCallback;

import java.util.List;
import java.util.Map;

final class MixedGroup extends TimelineLoader implements SavingsFormatListener{

	final MixedTimeline timeline4;
	final SummaryCardController cardsHelper;
	final CardPosition cardsStore;
	
	public MixedGroup(MixedTimeline p) {
		super(p);
		timeline4 = p;
		cardsHelper = new SummaryCardController(p.getContext());
		cardsStore = new CardPosition();
		
		cardsHelper.setRangeType(-3);
	}
	
	/**
	 * Places the milestone at the padded end of the current first segment. With no segments, it
	 * goes at the view's origin if that origin is positive and inside the period, otherwise at the
	 * period start, or at 0 when there is no period.
	 */
	private void addLeadingItem(Timeline tl, PromptInfo savingsPrompt) {
		long sm_ts;
		if (!tl.segments.isEmpty()) {
			TimelineItem first_segment = (TimelineItem) tl.segments.get(0);
			sm_ts = first_segment.getPaddedEnd();
		} else {
			long tl_origin = timeline4.getTimelineOrigin();
			if (tl_origin > 0 && period != null && period.contains(tl_origin)) {
					sm_ts = tl_origin;
			} else {
				//position the milestone at the period start
				if (period != null) {
					sm_ts = period.getStart();
				} else {
					sm_ts = 0;
				}
			}
		}
		SavingsMilestoneSegment gitem = new SavingsMilestoneSegment(sm_ts, savingsPrompt);
		tl.segments.add(0, gitem);
	}

	@Override
	protected final Timeline buildEntries(Map map, List list, boolean flag ) {
		Timeline timeline = TimelineBuilder.buildAppTimeline(map, list, flag);
		// Each call inserts at index 0, so the final order is previous, pending, current, then the
		// built segments. Each milestone is timed from the padded end of whatever was first just
		// before it was inserted.
		if (isLive()) {
			if (timeline4.currentState != null) {
				addLeadingItem(timeline, timeline4.currentState);
			}
			if (timeline4.pendingState != null) {
				addLeadingItem(timeline, timeline4.pendingState);
			}
			if (timeline4.previousState != null) {
				addLeadingItem(timeline, timeline4.previousState);
			}
		}
		
		// Runs whether or not the group is live, so the card always reflects the latest build.
		cardsHelper.setTimeMillis(timeline.rangeMs);
		
		return timeline;
	}

	@Override
	public final void release() {
		super.release();
		cardsHelper.detach();
	}
	
	@Override
	public final void attach(TimeRange timerange, TimeoutCallback timeoutcallback) {
		super.attach(timerange, timeoutcallback);
		cardsHelper.bind(timerange, null);
	}

	@Override
	public final void onSavingsFormatChanged(DisplayMode displaymode) {
		setUnit(displaymode);
	}

	@Override
	public final void setActive(boolean flag) {
		super.setActive(flag);
		cardsHelper.setVisible(flag);
	}

	@Override
	protected final boolean hasBackgroundData() {
		return true;
	}

}
