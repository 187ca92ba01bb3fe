/*
 * Callback that XposedWarningDialog invokes from onDismiss once its dialog closes.
 */
package com.opera.max.ui.v2;

public interface DismissListener {
    void onDismissed();
}
