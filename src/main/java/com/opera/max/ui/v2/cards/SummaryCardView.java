/*
 * Contract for a summary card page: bind to the controller's data and report the page's display
 * mode.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.util.DisplayMode;

public interface SummaryCardView {
    public void bindData(SummaryCardController controller);

    public DisplayMode getSavingsDiplayFormat();
}
