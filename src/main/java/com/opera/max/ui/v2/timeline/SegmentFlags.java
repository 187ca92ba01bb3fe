/*
 * Holds a segment's time with stacked and visible flags, plus an open flag that starts true.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.RoamingState;

final class SegmentFlags {
   final boolean stacked;
   final long time;
   final boolean visible;
   boolean open;

   SegmentFlags(long time, boolean stacked, boolean visible) {
      this.open = true;
      this.time = time;
      this.stacked = stacked;
      this.visible = visible;
   }

   /**
    * True only when the two roaming states differ and neither is unknown.
    */
   static boolean canMerge(RoamingState first, RoamingState second) {
      return first != second && !first.isUnknown() && !second.isUnknown();
   }
}
