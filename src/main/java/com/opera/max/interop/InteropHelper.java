/*
 * Final class with no members; it declares no fields or methods.
 */
package com.opera.max.interop;

public final class InteropHelper {
}
