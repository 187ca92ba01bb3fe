package com.opera.max.ui.v2;

/**
 * Told when its view is shown, hidden or taken away.
 */
public interface ViewEventListener {
    /**
     * The action says whether the view was shown, hidden or taken away.
     */
    void onPickerEvent(VisibilityAction action);
}
