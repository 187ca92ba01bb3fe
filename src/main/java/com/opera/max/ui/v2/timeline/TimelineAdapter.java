/*
 * Adapts a TimelineBase to an ExpandableListView: each group is a TimelineLoader and its children
 * are that loader's TimelineItems. getChildType and getChildView classify items the same way, so a
 * recycled row view matches the layout its item needs. Gap rows are split into last, long and
 * short gaps. Group views are built by the timeline. Drawing a collapsed group expands it and
 * schedules a refresh, and drawing the last group asks the timeline to add another.
 */
package com.opera.max.ui.v2.timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.opera.max.R;

final class TimelineAdapter extends BaseExpandableListAdapter
{
	final TimelineBase timeline;
	private final LayoutInflater inflater;
	
	public TimelineAdapter(TimelineBase timelinebase) {
		super();
		timeline = timelinebase;
		// "layout_inflater" is the same key as Context.LAYOUT_INFLATER_SERVICE.
		inflater = (LayoutInflater)timelinebase.getContext().getSystemService("layout_inflater");
	}

	/**
	 * True only for the final child of an existing group.
	 */
	private boolean isLastChild(int groupPosition, int childPosition) {
		return groupPosition < getGroupCount() && childPosition + 1 == getChildrenCount(groupPosition);
	}
	
	/**
	 * True for the item just before the final child when that final child is an
	 * all-background-usage row (type 10). In a group of 5, child 3 qualifies if child 4 is such a
	 * row, so a gap there is drawn as the last gap.
	 */
	private boolean isLastGapChild(int groupPosition, int childPosition) {
		return groupPosition < getGroupCount() && 
				childPosition + 2 == getChildrenCount(groupPosition) &&
				getChildType(groupPosition, childPosition + 1) == 10;
	}
	
	public final void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public final Object getChild(int groupPosition, int childPosition) {
		return timeline.getGroup(groupPosition).getItem(childPosition);
	}

	/**
	 * Ids are plain positions; hasStableIds returns false, so the list does not rely on them
	 * across data changes.
	 */
	@Override
	public final long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Returns a view-type index from 0 to 12. The list recycles a convertView only into rows with
	 * the same index, so each index must pick exactly one layout in getChildView.
	 */
	@Override
	public final int getChildType(int groupPosition, int childPosition) {
		TimelineItem item = (TimelineItem)getChild(groupPosition, childPosition);
		int type;
		//noinspection EnumSwitchStatementWhichMissesCases
		switch (item.getType()) {
			case GAP:
				// The last-gap test comes before the long-gap test, so a long gap at the end still
				// gets type 3, the same order getChildView uses when choosing the layout.
				if (isLastChild(groupPosition, childPosition) || isLastGapChild(groupPosition, childPosition)) {
					type = 3;
				} else if (item.isLongGap()) {
					type = 2;
				} else {
					type = 1;	
				}
				break;
			case STATE_CHANGE:
				type = 4;
				break;
			case SAVINGS_STATE_CHANGE:
				type = 7;
				break;
			case WIFI_USAGE_PERIOD:
				type = 5;
				break;
			case APP_INSTALLATION:
				type = 6;
				break;
			// Milestones split on whether their prompt is a rate-us prompt, matching the rate-us
			// and share layouts.
			case SAVINGS_MILESTONE:
				SavingsMilestoneSegment sms = (SavingsMilestoneSegment)item;
				if (sms.getPrompt().isRateUs()) {
					type = 8;
					break;
				} else {
					type = 9;
					break;
				}
			case ALL_BACKGROUND_USAGE:
				type = 10;
				break;
			case TOP_STATE:
				type = 11;
				break;
			case AVG_SAVINGS:
				type = 12;
				break;
			default:
				// Every remaining item type is expected to be app usage; with assertions off, any
				// other item also gets type 0.
				assert item.isAppUsage();
				type = 0;
				break;
		}
		return type;
	}

	@Override
	public final int getChildTypeCount() {
		return 13;
	}

	/**
	 * Inflates a layout only when no recycled view is offered. On every call it then resets the
	 * click handling and binds the item, because a recycled view still shows the previous item.
	 * App and background rows also receive their neighbouring items, or null at a group's edges.
	 */
	@Override
	public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		TimelineItem timelineItem = (TimelineItem)getChild(groupPosition, childPosition);
		View timelineItemView;
		// Computed once and used both to pick the gap layout and to skip the large-gap binding
		// below.
		boolean is_last_child = (isLastChild(groupPosition, childPosition) || isLastGapChild(groupPosition, childPosition));
		
		if (convertView == null) {
			//noinspection EnumSwitchStatementWhichMissesCases
			switch (timelineItem.getType()) {
				case GAP:
					int res;
					if (is_last_child) {
						res = R.layout.v2_timeline_item_last_gap;
					} else if (timelineItem.isLongGap()) {
						res = R.layout.v2_timeline_item_large_gap;
					} else {
						res = R.layout.v2_timeline_item_small_gap;
					}
					timelineItemView = inflater.inflate(res, parent, false);
					break;
				case STATE_CHANGE:
					timelineItemView = inflater.inflate(R.layout.v2_timeline_item_state_change, parent, false);
					break;
				case SAVINGS_STATE_CHANGE:
					timelineItemView = inflater.inflate(R.layout.v2_timeline_item_savings_state_change, parent, false);
					break;
				case WIFI_USAGE_PERIOD:
					timelineItemView = inflater.inflate(R.layout.v2_timeline_item_wifi_usage_period, parent, false);
					break;
				case APP_INSTALLATION:
					timelineItemView = inflater.inflate(R.layout.v2_timeline_item_max_installed, parent, false);
					break;
				case SAVINGS_MILESTONE:
					SavingsMilestoneSegment sms = (SavingsMilestoneSegment)timelineItem;
					int layout_id;
					if (sms.getPrompt().isRateUs()) { //positive prompt
						layout_id = R.layout.v2_timeline_item_rate_us;
					} else {
						layout_id = R.layout.v2_timeline_item_share;
					}
					// The inflated root is cast to TimelineItemSavingsMilestone and given the
					// timeline once, at inflation; recycled views keep that timeline.
					TimelineItemSavingsMilestone milestone_holder = (TimelineItemSavingsMilestone)
							(timelineItemView = inflater.inflate(layout_id, parent, false));
					milestone_holder.setTimeline(timeline);
					break;
				case ALL_BACKGROUND_USAGE:
					timelineItemView = inflater.inflate(R.layout.v2_timeline_item_all_background_usage, parent, false);
					break;
				case TOP_STATE:
					timelineItemView = inflater.inflate(R.layout.v2_timeline_item_top_state, parent, false);
					break;
				case AVG_SAVINGS:
					timelineItemView = inflater.inflate(R.layout.v2_timeline_item_avg_savings, parent, false);
					break;
				default:
					assert timelineItem.isAppUsage();
					timelineItemView = inflater.inflate(R.layout.v2_timeline_item_app, parent, false);
					break;
			}
		} else {
			timelineItemView = convertView;
		}
		
		// The loader supplies the period for the click listener and the count used for first/last
		// flags. childPosition 0 is first and childPosition + 1 >= getCount() is last, so in a
		// group of 4, child 3 is last.
		TimelineLoader gr = timeline.getGroup(groupPosition);
		View.OnClickListener listener = timeline.createItemClickListener(timelineItem, gr.getPeriod());
		
		// A recycled view may still be clickable from an earlier item, so it is made non-clickable
		// when this item has no listener.
		if (listener != null) {
			timelineItemView.setOnClickListener(listener);
		} else {
			if (timelineItemView.isClickable()) {
				timelineItemView.setClickable(false);
			}
		}
		
		// A long gap that is also the last child was inflated with the last-gap layout, which is
		// not cast to TimelineItemGapLarge, so the is_last_child check guards the cast below.
		// Short and last gaps get no binding.
		if (timelineItem.isLongGap() && !is_last_child) {
			//large gap
			((TimelineItemGapLarge)timelineItemView).setDuration(timelineItem.getDuration());
		} else if (timelineItem.isStateChange()) {
			//state change
			((TimelineItemStateChange)timelineItemView).bind((StateChangeSegment)timelineItem,
					childPosition == 0,
					childPosition + 1 >= gr.getCount());
		} else if (timelineItem.isSavingsStateChange()) {
			//savings state change
			((TimelineItemSavingsStateChange)timelineItemView).bind((SavingsStateChangeSegment)timelineItem,
					childPosition == 0,
					childPosition + 1 >= gr.getCount());
		} else if (timelineItem.isWifiUsagePeriod()) {
			//wifi usage
			((TimelineItemWifiUsagePeriod)timelineItemView).bind((WifiUsageSegment)timelineItem);
		} else if (timelineItem.isAppInstallation()) {
			((TimelineItemMaxInstalled)timelineItemView).bind(
					timelineItem.getStart(),
					timeline.getFormat(), 
					childPosition == 0);
		} else if (timelineItem.isAvgSavings()) {
			((TimelineItemAvgSavings)timelineItemView).bind(
					(AvgSavingsSegment)timelineItem, childPosition == 0);
		} else if (timelineItem.isTopState()) {
			TimelineItemTopState topView = (TimelineItemTopState)timelineItemView;
			TopStateSegment topSegment = (TopStateSegment)timelineItem;
			// Each listed connection state pairs an icon with a label string.
			switch (topSegment.getConnection()) {
			case NO_CONNECTION:
				{
					topView.bind(R.drawable.v2_icon_no_connection_bigger,R.string.v2_timeline_item_no_connection);
				}
				break;
			case NO_CONNECTION_PAUSED:
				{
					topView.bind(R.drawable.v2_icon_no_connection_bigger,R.string.v2_timeline_item_no_connection_paused);
				}
				break;
			case WIFI_NETWORK:
				{
					topView.bind(R.drawable.v2_icon_wifi_bigger,R.string.v2_timeline_item_wifi_active);
				}
				break;
			case WIFI_NETWORK_PAUSED:
				{
					topView.bind(R.drawable.v2_icon_wifi_bigger,R.string.v2_timeline_item_wifi_active_paused);
				}
				break;
			case OUT_OF_CHARGE:
				{
					topView.bind(R.drawable.v2_icon_timeline_battery, R.string.v2_timeline_item_out_of_savings);
				}
				break;
			}
		} else if (timelineItem.isSavingsMilestone()) {
			SavingsMilestoneSegment sms = 
					(SavingsMilestoneSegment)timelineItem;
			((TimelineItemSavingsMilestone)timelineItemView).bind(
					sms.getPaddedStart(),
					sms.getValue(),
					childPosition == 0,
					childPosition + 1 >= gr.getCount());
		} else if (timelineItem.isAppUsage()) {
			//app row
			((TimelineItemApp)timelineItemView).bind(gr.getUnit(), (AppTimelineItem)timelineItem, 
					gr.getLatestEnd(), 
					(childPosition > 0) ? gr.getItem(childPosition - 1) : null,
					(childPosition + 1 < gr.getCount()) ? gr.getItem(childPosition + 1) : null,
			timeline.iconsCache.createAppIconCache(timeline.getContext())
			);
		} else if (timelineItem.isBackgroundUsage()) {
			// Background rows show the nested group's primary and secondary info, its time span
			// and its apps by uid, along with the loader's unit, the live flag and the previous
			// item, if any.
			TimelineGroup background = ((BackgroundUsageItem)timelineItem).getBackground();
			((TimelineItemAllBackgroundUsage)timelineItemView).update(gr.getUnit(), gr.isLive(),
					background.getPrimaryInfo(), background.getSecondaryInfo(), background.getTimeSpan(),
					background.getAppsByUid(), (childPosition > 0) ? gr.getItem(childPosition - 1) : null);
		}
		
		return timelineItemView;
	}

	@Override
	public final int getChildrenCount(int groupPosition) {
		// This is the loader's current item count; refresh() must run after it changes for the
		// list to pick up the change.
		TimelineLoader section = timeline.getGroup(groupPosition);
		return section.getCount();
	}


	@Override
	public final Object getGroup(int position) {
		return timeline.getGroup(position);
	}

	@Override
	public final int getGroupCount() {
		return timeline.getGroupCount();
	}

	@Override
	public final long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Maps loader status to one of four group view types so recycled group views match the status:
	 * has data 2, fetching 1, background data only 3, anything else 0.
	 */
	@Override
	public final int getGroupType(int groupPosition) {
		
		TimelineLoader gr = (TimelineLoader)getGroup(groupPosition);
		switch (gr.getStatus()) {
		case HAS_DATA:
			return 2;
		case FETCHING:
			return 1;
		case HAS_BACKGROUND_DATA_ONLY:
			return 3;
		default:
			return 0;
		}
	}

	@Override
	public final int getGroupTypeCount() {
		// Matches the four values getGroupType can return.
		return 4;
	}

	@Override
	public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		TimelineLoader loader = timeline.getGroup(groupPosition);
		// The timeline builds the group view or reuses convertView for this loader.
		View groupView = timeline.createChildView(inflater, convertView, parent, groupPosition, loader);
		groupView.setClickable(false);
		
		// Groups are kept expanded: a collapsed group is expanded as soon as it is drawn, and a
		// refresh is scheduled.
		if (!isExpanded) {
			((ExpandableListView)parent).expandGroup(groupPosition);
			timeline.scheduleRefresh();
		}
		// Drawing the final group asks the timeline for one more, so the list grows when its end
		// is displayed.
		if (groupPosition + 1== getGroupCount()) {
			timeline.addGroup();
		}
		return groupView;
	}

	@Override
	public final boolean hasStableIds() {
		return false;
	}

	@Override
	public final boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are never selectable; clicks go only through the per-view listeners set in
		// getChildView.
		return false;
	}
}
