package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.opera.max.R;
import com.opera.max.util.StringUtils;
import com.opera.max.web.IndexedTask;
import com.opera.max.web.TimeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles formatting and View generation for the items displayed in a date/month picker list.
 */
public abstract class MonthPickerAdapter extends BaseAdapter {

    /**
     * The items of the list, filled in by subclasses.
     */
    protected final List<UsageItem> items = new ArrayList<>();

    /**
     * Inflates the list item views.
     */
    protected final LayoutInflater inflater;

    /**
     * The selected time; the item whose interval contains it is shown as current.
     */
    protected long selectedTime;
    /**
     * Set by subclasses; returned by getSelectedView().
     */
    protected View selectedView;
    // Name text colors of enabled (primary) and disabled (secondary) items.
    private final int primaryColor;
    private final int secondaryColor;

    /**
     * The list view showing this adapter's items, if any.
     */
    private ListView listView;

    /**
     * Shown instead of the usage when there is no value.
     */
    private final String placeholder = "--";

    // Reloads and redraws all items when the wifi traffic setting changes.
    private final NoOpSettingListener settingsListener = new NoOpSettingListener() {
        @Override
        public void onOptionChanged(SettingKey key, boolean value) {
            if (key == SettingKey.SHOW_WIFI_TRAFFIC) {
                for (UsageItem item : items) {
                    item.reload();
                    refreshItem(item, false);
                }
            }
        }
    };

    // On a time update (event 1), reloads and redraws the items whose interval is the current one.
    private final IndexedTask timeListener = new IndexedTask() {
        @Override
        public final void process(final int parameter) {
            // Other event codes are ignored; only items in the current interval change with the
            // clock.
            if (parameter == 1) {
                for (UsageItem item : items) {
                    if (item.task.owner.isCurrent()) {
                        item.reload();
                        refreshItem(item, false);
                    }
                }
            }
        }
    };

    // Gives the items access to the context and lets them request a redraw.
    protected final ItemHost callbacks = new ItemHost() {
        @Override
        public final Context getContext() {
            return inflater.getContext();
        }


        @Override
        public final void onItemChanged(final UsageItem item) {
            // Redraw the item's view without changing its label.
            refreshItem(item, false);
        }
    };


    private void bindView(final View view, final UsageItem item, final boolean label) {
        final ItemViewHolder holder = (ItemViewHolder) view.getTag();

        // Items without a value show the placeholder instead of the usage.
        holder.usageView.setText(item.active ? placeholder : StringUtils.toDisplayText(item.usageText));

        // Highlight the item containing the selected time.
        holder.setCurrent(item.task.owner.contains(selectedTime));

        // Items without a value, other than the current one, get the secondary name color.
        if (item.active && !item.task.owner.isCurrent()) {
            if (holder.nameView.getCurrentTextColor() != secondaryColor) {
                holder.nameView.setTextColor(secondaryColor);
            }
        } else if (holder.nameView.getCurrentTextColor() != primaryColor) {
            holder.nameView.setTextColor(primaryColor);
        }
        if (label) {
            holder.nameView.setText(StringUtils.toDisplayText(item.label));
        }
    }

    protected MonthPickerAdapter(final Context context) {
        final Resources resources = context.getResources();
        primaryColor = resources.getColor(R.color.v2_date_month_picker_primary);
        secondaryColor = resources.getColor(R.color.v2_date_month_picker_secondary);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // These registrations last until unregisterListeners is called; without it the adapter
        // stays referenced by both singletons.
        TimeManager.getInstance().addListener(timeListener);
        AppSettings.getInstance(context).addListener(settingsListener);
    }

    /**
     * Sets the time used to decide which item is highlighted.
     *
     * @param time The selected time in milliseconds.
     */
    public final void setSelectedTime(final long time) {
        selectedTime = time;
    }

    /**
     * Fills in the items of the adapter.
     */
    public abstract void reload();

    /**
     * Sets the list view showing this adapter's items.
     *
     * @param view The list view, or null.
     */
    public final void setListView(final ListView view) {
        listView = view;
    }

    /**
     * Rebinds the view of the given item if it is currently visible in the list view.
     *
     * @param item The item to redraw.
     * @param load Whether the label is set again too.
     */
    protected final void refreshItem(final UsageItem item, final boolean load) {
        if (listView != null) {
            final int index = items.indexOf(item);

            // The assertion flags an item not owned by this adapter; without assertions such items
            // are skipped.
            assert index >= 0;
            if (index >= 0) {
                // Item index of the first visible child (the list may have header views).
                final int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();

                // Only visible items have a view to update.
                if (index >= firstPosition && index < listView.getChildCount() + firstPosition) {
                    final View view = listView.getChildAt(index - firstPosition);
                    assert view != null;

                    if (view != null) {
                        bindView(view, item, load);
                    }
                }
            }
        }
    }

    /**
     * Switches the items' tasks on or off.
     *
     * @param check The new state of the items.
     */
    public final void setItemsChecked(final boolean check) {
        for (final UsageItem item : items) {
            // Items already in the requested state are skipped, so their tasks are not switched
            // twice.
            if (item.pendingLoad != check) {
                item.pendingLoad = check;
                item.task.setActive(check);
                if (check) {
                    item.updateState();
                }
            }
        }
    }

    public final View getSelectedView() {
        return selectedView;
    }

    public final void unregisterListeners() {
        // Stop receiving notifications and release the items' tasks.
        AppSettings.peekInstance().removeListener(settingsListener);
        TimeManager.getInstance().removeListener(timeListener);
        for (final UsageItem item : items) {
            item.task.dispose();
        }
    }

    public final int findSelectedPosition() {
        // The position of the item containing the selected time.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).task.owner.contains(selectedTime)) {
                return i;
            }
        }
        // No item contains the selected time.
        return -1;
    }

    protected final void performFirstItemClick() {
        if (listView != null) {
            // Builds a fresh view for position 0 and reports it as clicked, so the first item is
            // the one selected.
            listView.performItemClick(getView(0, null, null), 0, getItemId(0));
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ItemViewHolder holder;

        // Recycled views already carry their holder from the inflation branch.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.v2_date_month_picker_list_item, parent, false);
            holder = new ItemViewHolder(this, convertView);
            convertView.setTag(holder);
        }
        bindView(convertView, items.get(position), true);

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position is used as the id.
        return position;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Items without a value are disabled, unless they are the current one.
        final UsageItem item = items.get(position);

        // An item is enabled if it has a value, or it is the current interval even without one.
        return !item.active || item.task.owner.isCurrent();
    }
}
