/*
 * Feeds the apps usage list: each TrafficSample becomes a row with a strip chart, usage text and
 * savings text, formatted by the card list's size unit. updateItems refreshes the data either in
 * place, rebinding only visible rows whose values or scale changed, or by replacing everything
 * when the count or order of uids differs. When syncFlag is set, flagged apps that have no sample
 * are appended as zero rows sorted by name. Rows with uid -3 use the more-apps layouts, and the
 * row with uid -4 shows the others label and cannot be selected.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.TimelineResources;
import com.opera.max.util.ByteFormatter;
import com.opera.max.util.DisplayMode;
import com.opera.max.util.StringUtils;
import com.opera.max.web.AppEntry;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.TrafficSample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class AppsUsageAdapter extends ArrayAdapter {
    final AppsUsageCardList cardList;
    private final ApplicationManager appManager;
    private final LayoutInflater inflater;
    /**
     * Largest total() in the current samples; every row's third strip is measured against it.
     */
    private long maxUsage;
    /**
     * Count of samples passed in, not counting rows appended by addMissingApps, so updateItems
     * compares and walks only those.
     */
    private int itemCount;

    public AppsUsageAdapter(AppsUsageCardList cardList, Context context, java.util.List<TrafficSample> list, boolean syncFlag) {
        super(context, R.layout.v2_card_apps_usage_item, list);
        appManager = ApplicationManager.getInstance(getContext());
        this.cardList = cardList;
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        inflater = (LayoutInflater)getContext().getSystemService("layout_inflater");
        // Recorded before addMissingApps grows the adapter.
        itemCount = list.size();
        updateMaxUsage(list);
        if (syncFlag) {
            addMissingApps(list);
        }
    }

    private void bindItem(AppsUsageViewHolder holder, TrafficSample trafficSample) {
        // Strips and gap color are set only while the chart reports itself empty, so a reused
        // holder skips this.
        if (holder.stripChart.isEmpty()) {
            holder.stripChart.setStrips(cardList.stripColors);
            holder.stripChart.setGapColor(
            		holder.stripChart.getResources().getColor(R.color.v2_card_apps_usage_item_strip_empty));
        }
        if (trafficSample.isEmpty()) {
            holder.setNoDataState(true);
        } else {
            holder.setNoDataState(false);
            // Strip 0 is used bytes, strip 1 excess sent, strip 2 the gap to maxUsage: with
            // maxUsage 1000 and a total of 400 it gets 600.
            holder.stripChart.setStripValue(0, trafficSample.getReceivedWithOverhead());
            holder.stripChart.setStripValue(1, trafficSample.getExcessSent());
            holder.stripChart.setStripValue(2, maxUsage - trafficSample.total());

            long usage = trafficSample.getReceivedWithOverhead();
            String formatted = ByteFormatter.formatBytes(usage, usage);

            // Comparing with the last string set lets a rebind skip the span work and setText when
            // nothing changed.
            if (!StringUtils.areEqual(holder.lastUsageText, formatted)) {
            	CharSequence spanned = ByteFormatter.formatWithSuffix(true, formatted, cardList.bytesSuffixWidth);
            	// formatWithSuffix may return null, in which case the plain string is used.
            	if (spanned != null) {
            		holder.usageText.setText(spanned, TextView.BufferType.SPANNABLE);
            	} else {
            		holder.usageText.setText(formatted);
            	}
                holder.lastUsageText = formatted;
            }

            String savingsText = null;
            switch (cardList.sizeUnit) {
            case BYTES:
                // In byte mode savings text appears only when saved bytes are positive; in percent
                // mode only for a positive percent, e.g. 37 becomes "37%".
                if (ByteFormatter.getSavedBytes(trafficSample) > 0L) {
                	TimelineResources.getInstance(getContext());
                    savingsText = TimelineResources.formatEnd(trafficSample, maxUsage);
                }
                break;

            default:
            	assert(cardList.sizeUnit == DisplayMode.PERCENTS);
                int value = trafficSample.getPercent();
                if (value > 0) {
                    savingsText = String.valueOf(value) + "%";
                }
                break;
            }
            // setNoDataState(false) leaves the savings text and icon alone, so their visibility is
            // always set here.
            if (savingsText != null) {
            	holder.noSavingsIcon.setVisibility(View.GONE);
            	holder.savingsText.setVisibility(View.VISIBLE);
            	if (!StringUtils.areEqual(holder.lastSavingsText, savingsText)) {
            		CharSequence spannedSavings = ByteFormatter.formatWithSuffix(cardList.sizeUnit.isBytes(), savingsText, cardList.bytesSuffixWidth);
            		if (spannedSavings != null) {
                        holder.savingsText.setText(spannedSavings, TextView.BufferType.SPANNABLE);
            		} else {
            			holder.savingsText.setText(savingsText);
            		}
                    holder.lastSavingsText = savingsText;
                }
            } else {
            	holder.savingsText.setVisibility(View.GONE);
            	holder.noSavingsIcon.setVisibility(View.VISIBLE);
                // With no savings shown, the excess strip is zeroed so the chart shows none
                // either.
                holder.stripChart.setStripValue(1, 0.0F);
            }
        }
    }

    private void addMissingApps(List list) {
        // Collect uids already listed so apps with a sample are not added twice.
        Set<Integer> usedUidSet = new HashSet<Integer>();
        for (Iterator iterator = list.iterator(); iterator.hasNext();
             usedUidSet.add(Integer.valueOf(((TrafficSample)iterator.next()).getUid()))) {
            continue;
        }
        ArrayList<AppEntry> allEntries = new ArrayList<AppEntry>();
        
        ApplicationManager appManager = ApplicationManager.getInstance(getContext());
        Set<AppEntry> allApps = appManager.getApps(0);
        for(Iterator<AppEntry> entryItr = allApps.iterator();
                entryItr.hasNext();) {
            AppEntry appEntry = entryItr.next();
            if (appEntry.isFlagged() && !usedUidSet.contains(appEntry.getUid())) {
            	allEntries.add(appEntry);
            }
        }
        
        Collections.sort(allEntries, AppsUsageCardList.nameComparator);
        // Notifications are paused during the adds and sent once at the end; ArrayAdapter's
        // notifyDataSetChanged also turns automatic notification back on.
        setNotifyOnChange(false);
        for (Iterator<AppEntry> entryItr = allEntries.iterator(); entryItr.hasNext();
        		add(new TrafficSample(entryItr.next().getUid(), 0, 0, 0))) {
        }
        notifyDataSetChanged();
    }

    private boolean updateMaxUsage(List list) {
        // Returns whether the maximum moved; an empty list sets it to 0.
        long previousMax = maxUsage;
        maxUsage = 0L;
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
        	TrafficSample trafficSample = (TrafficSample)iterator.next();
            maxUsage = Math.max(trafficSample.total(), maxUsage);
        }
        return maxUsage != previousMax;
    }

    public final void updateItems(List list, boolean syncFlag, boolean forceRefresh) {
        // A changed maximum rescales every row's third strip, so it forces a rebind of all visible
        // rows.
        boolean hasChanges = updateMaxUsage(list);
        boolean exactMatch;
        // The in-place path needs the same count as last time and the same uid at each position:
        // five samples with matching uids update in place, while one reordered uid or a
        // forceRefresh rebuilds the list.
        if (!forceRefresh && list.size() == itemCount) {
        	exactMatch = true;
        } else {
        	exactMatch = false;
        }

        if (exactMatch) {
            int listPosition = 0;
            while (true) {
                if (listPosition >= itemCount) {
                	break;
                }
                TrafficSample trafficSample = (TrafficSample)list.get(listPosition);
                if (((TrafficSample)getItem(listPosition)).getUid() != trafficSample.getUid()) {
                	exactMatch = false;
                	break;
                }
                listPosition++;
            }
        }
        if (exactMatch) {
            // Convert the list's first visible position to an adapter position; a row's child
            // index is its position minus this.
            int listFirstVisiblePosition = cardList.getFirstVisiblePosition() - cardList.getHeaderViewsCount();
            // Only the first itemCount rows are walked; rows appended by addMissingApps keep their
            // zero values.
            for (int listPosition = 0; listPosition < itemCount; listPosition++) {
            	TrafficSample current = (TrafficSample)getItem(listPosition);
            	TrafficSample updated = (TrafficSample)list.get(listPosition);
                if (listPosition >= listFirstVisiblePosition && listPosition < cardList.getChildCount() + listFirstVisiblePosition && (hasChanges || current.getReceivedWithOverhead() != updated.getReceivedWithOverhead() || current.getExcessSent() != updated.getExcessSent())) {
                    View view = cardList.getChildAt(listPosition - listFirstVisiblePosition);
                    assert(view != null);
                    if (view != null && view.getTag()!= null) {
                        AppsUsageViewHolder holder = (AppsUsageViewHolder)view.getTag();
                        bindItem(holder, updated);
                    }
                }
                // The stored sample always takes the new received, sent and overhead values, even
                // off screen, so getView binds fresh data when the row scrolls in.
                current.set(updated.getReceived(), updated.getSent(), updated.getOverhead());
            }
        } else {
            setNotifyOnChange(false);
            clear();
            addAll(list);
            itemCount = list.size();
            if (syncFlag) {
                addMissingApps(list);
            }
            notifyDataSetChanged();
        }
    }

    public final int getItemViewType(int i) {
        boolean isFooterItem;
        // Four types: 0 normal row, 1 normal last row, 2 more-apps row, 3 more-apps last row,
        // matching the four layouts getView inflates and getViewTypeCount.
        if (i + 1 == getCount()) {
        	isFooterItem = true;
        } else {
        	isFooterItem = false;
        }

        if (((TrafficSample)getItem(i)).getUid() == -3) {
        	if (isFooterItem) {
        		return 3;
        	} else {
        		i = 2;
        	}
        } else {
        	if (!isFooterItem) {
        		i = 0;
        	} else {
        		i = 1;
        	}
        }
        return i;
    }

    public final View getView(int i, View view, ViewGroup parent) {
        TrafficSample trafficSample = (TrafficSample)getItem(i);
        boolean isLastItem;
        if (i + 1 == getCount()) {
        	isLastItem = true;
        } else {
        	isLastItem = false;
        }

        View result;
        // Uid -3 is the MoreAppsUsage aggregate, which needs no holder.
        if (trafficSample.getUid() == -3) {
            // A recycled view always has the same type, so the layout is chosen only when
            // inflating.
            if (view == null) {
                int layout;
                if (isLastItem) {
                    layout = R.layout.v2_card_apps_usage_item_more_apps_last;
                } else {
                    layout = R.layout.v2_card_apps_usage_item_more_apps;
                }
                view = inflater.inflate(layout, parent, false);
            }
            result = view;
        } else {
            AppsUsageViewHolder holder;
            if (view == null) {
            	int layout;
                if (isLastItem) {
                    layout = R.layout.v2_card_apps_usage_item_last;
                } else {
                    layout = R.layout.v2_card_apps_usage_item;
                }
                view = inflater.inflate(layout, parent, false);
                holder = new AppsUsageViewHolder(this, (byte) 0);
                holder.usageText = (TextView)view.findViewById(R.id.v2_card_apps_usage_item_usage);
                holder.savingsText = (TextView)view.findViewById(R.id.v2_card_apps_usage_item_savings);
                holder.noSavingsIcon = view.findViewById(R.id.v2_card_apps_usage_item_no_savings_icon);
                holder.stripChart = (StripChart)view.findViewById(R.id.v2_card_apps_usage_item_strips);
                holder.noDataView = view.findViewById(R.id.v2_card_apps_usage_item_no_data_used);
                holder.appIcon = (ImageView)view.findViewById(R.id.v2_card_apps_usage_item_image);
                holder.nameText = (TextView)view.findViewById(R.id.v2_card_apps_usage_item_name);
                holder.arrowView = view.findViewById(R.id.v2_card_apps_usage_item_arrow);
                // The holder is stored as the tag so recycled views and updateItems can find it.
                view.setTag(holder);
                NoSavingsInfoHelper.attachInfoListener(holder.noSavingsIcon);
            } else {
                holder = (AppsUsageViewHolder)view.getTag();
            }

            bindItem(holder, trafficSample);
            int uid = trafficSample.getUid();
            // Special uids get the default icon; -4 takes the card's others label and the rest
            // their special name.
            if (ApplicationManager.isSpecialUid(uid)) {
                holder.appIcon.setImageDrawable(cardList.iconsCache.createAppIconCache(getContext()).getDefaultIcon());
                if (uid == -4) {
                    holder.nameText.setText(cardList.othersLabel);
                } else {
                    holder.nameText.setText(ApplicationManager.getSpecialUidName(uid));
                }
            } else {
            	AppEntry appEntry = appManager.getApp(uid);
                assert(appEntry != null);

                if (appEntry != null) {
                    holder.appIcon.setImageDrawable(cardList.iconsCache.createAppIconCache(getContext()).getIcon(appEntry.getUid()));
                    holder.nameText.setText(appEntry.getLabel());
                }
            }
            // The -4 row hides its arrow, and isEnabled makes it unselectable.
            holder.arrowView.setVisibility(trafficSample.getUid() != -4 ? View.VISIBLE : View.INVISIBLE);
            result = view;
        }
        return result;
    }

    public final int getViewTypeCount() {
        return 4;
    }

    public final boolean isEnabled(int i) {
        return ((TrafficSample)getItem(i)).getUid() != -4;
    }
}
