/*
 * Groups overlapping app segments into one stack; span starts as the first segment's range and
 * members holds them.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.util.TimeRange;

import java.util.ArrayList;
import java.util.List;

final class AppStack {
   final List members = new ArrayList();
   TimeRange span;

   public AppStack(AppTimelineItem segment) {
      this.span = new TimeRange(segment.getStart(), segment.getDuration());
      this.members.add(segment);
   }
}
