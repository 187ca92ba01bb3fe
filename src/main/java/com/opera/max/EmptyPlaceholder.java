/*
 * Declares a final class with no fields, constructors or methods.
 */
package com.opera.max;

public final class EmptyPlaceholder {
}
