package com.opera.max.ui.v2;

// Marker interface.
public interface UiMarker {
}
