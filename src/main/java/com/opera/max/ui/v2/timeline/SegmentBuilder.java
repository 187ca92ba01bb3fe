/*
 * Contract for turning raw tracks, the network states at both ends, apps and states into a list of
 * segments.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.NetworkState;

import java.util.List;

interface SegmentBuilder {
    List buildSegments(List rawTracks, NetworkState startState, NetworkState endState, List apps, List states);
}
