/*
 * Callbacks that receive a changed option's key and its current value.
 */
package com.opera.max.ui.v2;

public interface SettingListener {
    void onOptionChanged(SettingKey key, boolean value);
    void onIntOptionChanged(IntSettingKey key, int value);
}
