/*
 * Declares an empty public class with no fields or methods.
 */
package com.opera.max.web;

public class EmptyWebHolder {
}
