/*
 * Three visibility actions: hide, show and remove.
 */
package com.opera.max.ui.v2;

public enum VisibilityAction {
    HIDE,
    SHOW,
    REMOVE
}
