/*
 * Empty base class with no members; ServiceControl extends it.
 */
package com.opera.max.interop;

public class InteropBase {
}
