/*
 * Lifecycle states of ForegroundAppPoller's polling timer.
 */
package com.opera.max.web;

enum PollState {
    POLL_STOPPED,
    POLL_STARTED,
    POLL_PAUSED
}
