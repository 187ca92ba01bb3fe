/*
 * Declares an empty final class with no members, which cannot be subclassed.
 */
package com.opera.max.web;

public final class WebUtilsHolder {
}
