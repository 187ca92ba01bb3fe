/*
 * No-op boolean callback; subclasses override onValueChanged to react.
 */
package com.opera.max.ui.v2;

class BooleanCallback {
    public void onValueChanged(boolean newValue) {
    }
}
