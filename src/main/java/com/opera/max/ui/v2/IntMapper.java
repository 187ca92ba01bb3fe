/*
 * Interface for a function that maps one int value to another.
 */
package com.opera.max.ui.v2;

public interface IntMapper {
    public int mapValue(int value);
}
