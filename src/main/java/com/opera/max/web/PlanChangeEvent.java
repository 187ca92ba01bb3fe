/*
 * Carries the bitmask of passed plan deadlines built by DataPlanCycle.onResetTimer, with a version
 * field set to 2.
 */
package com.opera.max.web;

public final class PlanChangeEvent
{
  public int changes;
  public int version = 2;

  public PlanChangeEvent(int changes) {
    this.changes = changes;
  }
}
