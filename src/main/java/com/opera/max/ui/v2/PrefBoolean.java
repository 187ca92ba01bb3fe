/*
 * One boolean preference in AppSettings' file, read on first access and then cached. setValue
 * writes through only when the value differs and notifies no listeners.
 */
package com.opera.max.ui.v2;

public final class PrefBoolean {
    final AppSettings owner;
    private final String key;
    private final boolean defaultValue;
    private boolean loaded;
    private boolean value;

    PrefBoolean(AppSettings owner, String key, boolean defaultValue) {
        super();
        this.owner = owner;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public final synchronized void setValue(boolean value) {
        // Calls getValue so the stored value is loaded before comparing.
        if (getValue() != value) {
            owner.writeBoolean(key, value);
            this.value = value;
        }
    }

    public final synchronized boolean getValue() {
        if (!loaded) {
            value = owner.readBoolean(key, defaultValue);
            loaded = true;
        }

        return value;
    }
}
