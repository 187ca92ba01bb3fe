/*
 * Drop-down list anchored to a picker view, listing the picker's adapter and sized to its widest
 * row. show() marks the items checked and reloads the adapter, then measures the rows, centres the
 * popup over the anchor and hands the live list view to the adapter before scrolling to the
 * selected row. A click selects that item's time range through BasePicker and closes the popup;
 * closing unchecks the items and detaches the list view. The adapter is fixed at construction
 * because other methods here read picker.adapter directly.
 */
package com.opera.max.ui.v2;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.opera.max.R;

final class MonthPickerPopup extends ListPopupWindow {

    /**
     * Last width applied to the popup; refreshWidth only ever grows it while the popup is showing.
     */
    private int contentWidth;
    final BasePicker picker;

    public MonthPickerPopup(BasePicker picker) {
        super(picker.getContext(), null, 0, R.style.v2_date_month_picker_popup);

        this.picker = picker;
        setAnchorView(picker);
        // Calls the superclass directly because this class's own setAdapter override throws.
        super.setAdapter(picker.adapter);
        // The picker's currently selected view is shown as the list's prompt, and
        // measureContentWidth also takes its width into account.
        setPromptView(picker.adapter.getSelectedView());
        setModal(true);
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Update the state of the picker
                UsageItem item = (UsageItem) picker.adapter.getItem(position);

                // The adapter must hold UsageItem entries; the picker selects the chosen item's
                // time range and tells its listener before the popup closes.
                BasePicker.selectInterval(picker, item.task.owner);
                dismiss();
            }
        });

        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public final void onDismiss() {
                // Undoes what show() set up: the items are unchecked and the adapter stops
                // pointing at the popup's list view.
                picker.adapter.setItemsChecked(false);
                picker.adapter.setListView(null);
            }
        });
    }

    @Override
    public final void setAdapter(ListAdapter adapter) {
        // Blocks swapping the adapter, so the popup always shows picker.adapter.
        throw new RuntimeException("Shouldn't be called");
    }

    /**
     * Returns the widest row in pixels plus the background padding, capped at the screen width.
     * Example: rows of 180 and 220 px, 8 px padding on each side and a 200 px screen give min(200,
     * 236) = 200.
     */
    private int measureContentWidth() {
        int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int maxWidth = 0;
        View view = null;
        int lastViewType = 0;

        // Measure the width of each view
        for (int position = 0; position < picker.adapter.getCount(); position++) {
            int viewType = picker.adapter.getItemViewType(position);

            // A recycled view can only be reused for rows of the same view type, so the cached
            // view is dropped when the type changes.
            if (lastViewType != viewType) {
                lastViewType = viewType;
                view = null;
            }

            view = picker.adapter.getView(position, view, picker);

            view.measure(unspecifiedSpec, unspecifiedSpec);
            maxWidth = Math.max(maxWidth, view.getMeasuredWidth());
        }

        // The prompt view is measured as well, so the popup is at least as wide as the prompt.
        View oldView = picker.adapter.getSelectedView();
        oldView.measure(unspecifiedSpec, unspecifiedSpec);
        maxWidth = Math.max(maxWidth, oldView.getMeasuredWidth());

        // Compute the content width
        Resources resources = picker.getResources();
        int screenWidth = resources.getDisplayMetrics().widthPixels;

        Drawable background = getBackground();
        if (background != null) {
            Rect backgroundPadding = new Rect();
            background.getPadding(backgroundPadding);
            maxWidth += backgroundPadding.left + backgroundPadding.right;
        }

        // A screen width that is not positive is treated as unknown and leaves the width uncapped.
        if (screenWidth > 0) {
            maxWidth = Math.min(screenWidth, maxWidth);
        }

        return maxWidth;
    }

    /**
     * Measures again while the popup is showing. The popup is only widened, never narrowed, and
     * super.show() applies the new width to the window that is already open.
     */
    protected final void refreshWidth() {
        if (isShowing()) {
            int newContentWidth = measureContentWidth();

            if (contentWidth < newContentWidth) {
                contentWidth = newContentWidth;
                setContentWidth(contentWidth);
                super.show();
            }
        }
    }

    @Override
    public final void show() {
        // Items are checked and reloaded first, so the measurement reflects the current data.
        picker.adapter.setItemsChecked(true);
        picker.adapter.reload();
        contentWidth = measureContentWidth();
        setContentWidth(contentWidth);

        Drawable background = getBackground();

        // Center the popup around the anchor
        Rect backgroundPadding = null;

        if (background != null) {
            backgroundPadding = new Rect();
            background.getPadding(backgroundPadding);
        } else {
            backgroundPadding = new Rect();
        }

        // Shifts the popup left by half of the amount it is wider than the anchor, background
        // padding included. Example: content 300, anchor 200 and padding 10 + 10 give (300 - 200 +
        // 20) / 2 = 60, so the horizontal offset is -60.
        int offset = (contentWidth - getAnchorView().getWidth() +
                backgroundPadding.left + backgroundPadding.right) / 2;

        setHorizontalOffset(-offset);
        super.show();

        // Highlight the chosen item, and set the divider style
        ListView listView = getListView();
        // The list view exists only after super.show(), so this styling has to follow that call.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        Resources resources = picker.getResources();
        listView.setDivider(new ColorDrawable(resources.getColor(R.color.v2_date_month_picker_list_divider)));
        listView.setDividerHeight(picker.getResources().getDimensionPixelSize(R.dimen.v2_height_date_month_picker_list_divider));
        // The adapter gets the live list here; onDismiss clears it again.
        picker.adapter.setListView(getListView());

        // Scroll to the list item
        int position = picker.adapter.findSelectedPosition();
        assert position >= 0;

        // This guard still applies when assertions are disabled: if no position is found, the list
        // is not scrolled.
        if (position >= 0) {
            listView.setSelection(position);
        }
    }

}
