/*
 * Declares PickerUtils, a public class with no fields or methods.
 */
package com.opera.max.ui.v2;

public class PickerUtils {
}
