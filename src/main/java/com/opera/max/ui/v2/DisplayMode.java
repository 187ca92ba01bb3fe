/*
 * Declares the two display modes, DIALOG and DIRECT, with no extra data.
 */
package com.opera.max.ui.v2;

enum DisplayMode {
    DIALOG, DIRECT
}
