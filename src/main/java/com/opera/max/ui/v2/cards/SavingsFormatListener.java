/*
 * Callback for when the page shown on a summary card uses a different savings display mode.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.util.DisplayMode;

public interface SavingsFormatListener {
    public void onSavingsFormatChanged(DisplayMode displayMode);
}
