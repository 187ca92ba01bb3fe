package com.opera.max.ui.v2;

import android.view.View;
import android.widget.TextView;

import com.opera.max.R;

// Holds the name and usage views of a picker list item.
final class ItemViewHolder {
    public final TextView nameView;
    public final TextView usageView;
    // The adapter owning this holder.
    final MonthPickerAdapter owner;
    /**
     * Starts false, matching the non-current text appearances from the layout.
     */
    private boolean current;

    public ItemViewHolder(final MonthPickerAdapter owner, final View view) {
        this.owner = owner;
        nameView = (TextView) view.findViewById(R.id.v2_date_month_picker_item_name);
        usageView = (TextView) view.findViewById(R.id.v2_date_month_picker_item_usage);
    }

    // This "updates" the display based on whether the element is currently selected or not.
    public final void setCurrent(final boolean current) {
        // Do nothing unless the state changes.
        if (this.current != current) {
            this.current = current;
            // setTextAppearance resets size and color too, so the name color set in bindView may
            // be overwritten.
            nameView.setTextAppearance
                    (
                            owner.inflater.getContext(),
                            current
                            ? R.style.v2_text_appearance_date_month_picker_list_item_name_current
                            : R.style.v2_text_appearance_date_month_picker_list_item_name
                    );
            usageView.setTextAppearance
                    (
                            owner.inflater.getContext(),
                            current
                            ? R.style.v2_text_appearance_date_month_picker_list_item_usage_current
                            : R.style.v2_text_appearance_date_month_picker_list_item_usage
                    );
        }
    }
}
