/*
 * Two TrafficAdjuster modes: AUTO reacts to state changes, MANAGED ignores them.
 */
package com.opera.max.web;

public enum AdjustMode {
    AUTO,
    MANAGED
}
