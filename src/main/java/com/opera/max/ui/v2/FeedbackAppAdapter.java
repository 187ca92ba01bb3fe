/*
 * Backs a checkbox list of app entries, reading and writing the selection in the activity's
 * checkedAppIds keyed by uid and taking icons from appCheckedStates. Rows are recycled: getView
 * reuses convertView and its AppRowHolder tag, rebinds name, checked state and icon, then installs
 * a click listener that toggles both the checkbox and the selection.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.opera.max.R;
import com.opera.max.web.AppEntry;

import java.util.List;

final class FeedbackAppAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List items;
    final FeedbackAppListActivity activity;

    public FeedbackAppAdapter(FeedbackAppListActivity activity, Context context, List items) {
        super();
        this.activity = activity;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the list without copying and redraws; getCount reads items directly, so the list
     * must not be null.
     */
    public final void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public final boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they do not follow an entry across setItems.
        return (long) position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        AppRowHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.v2_dialog_feedback_applist_item, parent, false);
        }

        final AppEntry entry = (AppEntry) getItem(position);
        holder = (AppRowHolder) convertView.getTag();
        // A freshly inflated row has no tag yet; AppRowHolder sets itself as the tag, so later
        // recycles skip the lookups.
        if (holder == null) {
            holder = new AppRowHolder(this, convertView);
        }

        holder.nameView.setText(entry.getLabel());

        // Completely remove CheckBox listener while updating isChecked
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(activity.checkedAppIds.contains(entry.getUid()));

        holder.iconView.setImageDrawable(activity.appCheckedStates.getIcon(entry.getUid()));

        final AppRowHolder clickedHolder = holder;
        // A new listener on each bind captures this row's entry, so a recycled view acts on the
        // entry it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Uses the state before the toggle: an unchecked row becomes checked and its uid
                // is added, a checked row is unchecked and its uid removed. With the checkbox
                // listener cleared above, only this code updates the selection.
                boolean checked = clickedHolder.checkBox.isChecked();
                clickedHolder.checkBox.setChecked(!checked);

                int uid = entry.getUid();
                if (!checked) {
                    activity.checkedAppIds.add(uid);
                } else {
                    activity.checkedAppIds.remove(uid);
                }
            }
        });

        return convertView;
    }
}
