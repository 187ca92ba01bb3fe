/*
 * Feeds a list of apps with block checkboxes, adding a placeholder row when empty and a toggle row
 * after the apps in the collapsed and expanded states. setData replaces the list and state
 * together; getCount and getItemViewType derive rows from that pair, and getView inflates a layout
 * per view type and binds app rows through a cached holder. Ticking a checkbox changes the app's
 * block setting, restyles its name and logs the change.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.ByteFormatter;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.AppEntry;

import java.util.List;

final class BlockedAppsAdapter extends BaseAdapter {

    /**
     * Types run from 0 to 6 and VIEW_TYPES_COUNT must stay one above the largest, since the list
     * view requires each type to be below getViewTypeCount.
     */
    private static final int VIEW_TYPE_REGULAR = 0;
    private static final int VIEW_TYPE_FIRST = 1;
    private static final int VIEW_TYPE_LAST = 2;
    private static final int VIEW_TYPE_ONLY = 3;
    private static final int VIEW_TYPE_EMPTY = 4;
    private static final int VIEW_TYPE_COLLAPSED = 5;
    private static final int VIEW_TYPE_EXPANDED = 6;
    private static final int VIEW_TYPES_COUNT = 7;

    private LayoutInflater inflater;
    final BlockedAppsListView listView;

    /**
     * Starts as EMPTY with apps null; only non-empty states read apps, so setData must run before
     * any of them.
     */
    private BlockedAppsListState state;
    private List/*<AppEntry>*/ apps;

    public BlockedAppsAdapter(BlockedAppsListView listView, Context context) {
        this.state = BlockedAppsListState.EMPTY;
        this.listView = listView;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // The item at index size - 1 gets lastViewType; an extra row at index size gets extraViewType.
    private static int resolveViewType(int position, int size, int lastViewType, int extraViewType) {
        // Position 0 is tested first: with one app and a toggle row, row 0 is FIRST and row 1 gets
        // extraViewType; with 4 apps, rows 1 and 2 are REGULAR, row 3 lastViewType and row 4
        // extraViewType.
        if (position == 0) {
            return VIEW_TYPE_FIRST;
        }

        if (position + 1 == size) {
            return lastViewType;
        }

        if (position == size) {
            return extraViewType;
        }

        return VIEW_TYPE_REGULAR;
    }

    private void applyTextStyle(boolean blocked, TextView appName) {
        if (blocked) {
            appName.setTextAppearance(listView.getContext(),
                    R.style.v2_app_control_app_list_blocked_item_text_style);
        } else {
            appName.setTextAppearance(listView.getContext(),
                    R.style.v2_app_control_app_list_unblocked_item_text_style);
        }
    }

    public final void setData(List newData, BlockedAppsListState newState) {
        assert (newData.size() == 0 && newState == BlockedAppsListState.EMPTY
                || newData.size() > 0 && newState != BlockedAppsListState.EMPTY);

        // An empty list always forces EMPTY, so getCount shows only the placeholder row.
        if (newData.size() == 0 && newState != BlockedAppsListState.EMPTY) {
            newState = BlockedAppsListState.EMPTY;
        }

        this.apps = newData;
        this.state = newState;

        notifyDataSetChanged();
    }

    @Override
    public final boolean areAllItemsEnabled() {
        // False makes the list view ask isEnabled for each row.
        return false;
    }

    @Override
    public final boolean isEnabled(int position) {
        // Every row, toggle row included, is enabled unless the list is empty, so the placeholder
        // cannot be selected.
        return state != BlockedAppsListState.EMPTY;
    }

    @Override
    public final int getCount() {
        // COLLAPSED and EXPANDED add one toggle row, so 3 apps give 4 rows; FORCED_EXPANDED and
        // NOTHING_TO_EXPAND show the apps alone.
        switch (state) {
            case EMPTY:
                return 1;
            case COLLAPSED:
                return apps.size() + 1;
            case EXPANDED:
                return apps.size() + 1;
            default:
                return apps.size();
        }
    }

    @Override
    public final Object getItem(int position) {
        assert (position < apps.size());
        // The toggle row at position apps.size() has no app and yields null; getView never asks
        // for it.
        return position < apps.size() ? apps.get(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getViewTypeCount() {
        return VIEW_TYPES_COUNT;
    }

    @Override
    public final int getItemViewType(int position) {
        switch (state) {
            case EMPTY:
                return VIEW_TYPE_EMPTY;
            case COLLAPSED:
                // The last app passes REGULAR because the toggle row below it takes the extra
                // position with its own type.
                return resolveViewType(position,
                        apps.size(),
                        VIEW_TYPE_REGULAR,
                        VIEW_TYPE_COLLAPSED);
            case EXPANDED:
                return resolveViewType(position,
                        apps.size(),
                        VIEW_TYPE_REGULAR,
                        VIEW_TYPE_EXPANDED);
            default:
                // Without a toggle row, one app gets the ONLY layout, and 3 apps give FIRST,
                // REGULAR, LAST.
                return apps.size() == 1 ? VIEW_TYPE_ONLY : resolveViewType(position, apps.size(),
                        VIEW_TYPE_LAST, VIEW_TYPE_LAST);
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // The list view recycles views by type, so a convertView already has the layout for this
        // position.
        if (view == null) {
            switch (getItemViewType(position)) {
                case VIEW_TYPE_REGULAR:
                    assert (state != BlockedAppsListState.EMPTY);
                    view = inflater.inflate(R.layout.v2_blocked_apps_applications_view, parent, false);
                    break;
                case VIEW_TYPE_FIRST:
                    assert (state != BlockedAppsListState.EMPTY);
                    view = inflater.inflate(R.layout.v2_blocked_apps_applications_view_first, parent, false);
                    break;
                case VIEW_TYPE_LAST:
                    assert (state != BlockedAppsListState.EMPTY);
                    view = inflater.inflate(R.layout.v2_blocked_apps_applications_view_last, parent, false);
                    break;
                case VIEW_TYPE_ONLY:
                    assert (state != BlockedAppsListState.EMPTY);
                    view = inflater.inflate(R.layout.v2_blocked_apps_applications_view_first_and_last, parent, false);
                    break;
                case VIEW_TYPE_EMPTY:
                    assert (state == BlockedAppsListState.EMPTY);
                    view = inflater.inflate(R.layout.v2_blocked_apps_empty, parent, false);
                    break;
                case VIEW_TYPE_COLLAPSED:
                    assert (state == BlockedAppsListState.COLLAPSED);
                    view = inflater.inflate(R.layout.v2_blocked_apps_expand_apps, parent, false);
                    break;
                case VIEW_TYPE_EXPANDED:
                    assert (state == BlockedAppsListState.EXPANDED);
                    view = inflater.inflate(R.layout.v2_blocked_apps_collapse_apps, parent, false);
                    break;
                default:
                    assert (false);
            }
        }

        int viewType = getItemViewType(position);

        // Toggle and placeholder rows carry no app and no holder, so they are returned as
        // inflated.
        if (viewType != VIEW_TYPE_COLLAPSED
                && viewType != VIEW_TYPE_EXPANDED
                && viewType != VIEW_TYPE_EMPTY) {
            final AppEntry item = (AppEntry) getItem(position);

            BlockedAppViewHolder tag = (BlockedAppViewHolder) view.getTag();
            if (tag == null) {
                tag = new BlockedAppViewHolder();
                tag.appName = (TextView) view.findViewById(R.id.app_name);
                tag.usage = (TextView) view.findViewById(R.id.app_usage);
                tag.enabled = (CheckBox) view.findViewById(R.id.app_enabled);
                tag.icon = (ImageView) view.findViewById(R.id.app_icon);
                view.setTag(tag);
            }
            final BlockedAppViewHolder holder = tag;

            holder.appName.setText(item.getLabel());

            long usage = listView.getAppUsageRate(item.getUid());
            String usageStr = "";
            // Zero usage leaves the text empty, which also clears text left over from the row's
            // previous app.
            if (usage > 0) {
                usageStr = listView.getContext().getResources().
                        getString(R.string.v2_app_control_list_item_data_usage,
                                ByteFormatter.formatBytes(usage, usage));
            }

            holder.usage.setText(usageStr);

            // A recycled checkbox still holds a listener bound to its previous app; detaching it
            // stops setChecked from firing it and changing that app's block setting.
            holder.enabled.setOnCheckedChangeListener(null);
            // The checkbox shows whether the app is on the block list, while the text style below
            // follows whether its block is in force now.
            holder.enabled.setChecked(item.isOnBlockList());

            applyTextStyle(item.isBlocked(), holder.appName);

            // The new listener captures this row's item and holder, and on a tap styles the name
            // from the checkbox value rather than isBlocked.
            holder.enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    item.setBlocked(isChecked);
                    applyTextStyle(isChecked, holder.appName);
                    if (isChecked) {
                        UsageEventLogger.logApplicationBlockedViaBlockedPage(item.getLabel());
                    } else {
                        UsageEventLogger.logApplicationUnblocked(item.getLabel());
                    }
                }
            });

            holder.icon.setImageDrawable(listView.itemCounter.getIcon(item.getUid()));
        }

        return view;
    }

}
