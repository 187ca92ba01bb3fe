/*
 * Empty SettingListener, so subclasses override only the callback they need.
 */
package com.opera.max.ui.v2;

public class NoOpSettingListener implements SettingListener {
    @Override
    public void onOptionChanged(SettingKey key, boolean value) {}

    @Override
    public void onIntOptionChanged(IntSettingKey key, int value) {}
}
