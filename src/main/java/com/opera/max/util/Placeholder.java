/*
 * An empty final class with no members.
 */
package com.opera.max.util;

public final class Placeholder {
}
