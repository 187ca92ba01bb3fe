/*
 * Wraps a native record whose only field selects an output target as a DebugTargetKind, stored
 * natively as that kind's int value.
 */
package com.opera.max.crashhandler.swiggenerated;

public class DebugOutputTarget {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected DebugOutputTarget(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DebugOutputTarget obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_DebugOutputTarget(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  public void setWhich(DebugTargetKind value) {
    ACHJNI.DebugOutputTarget_which_set(swigCPtr, this, value.swigValue());
  }

  public DebugTargetKind getWhich() {
    // The int read back is mapped to one of the three DebugTargetKind constants; any other value
    // throws IllegalArgumentException.
    return DebugTargetKind.swigToEnum(ACHJNI.DebugOutputTarget_which_get(swigCPtr, this));
  }

  public DebugOutputTarget() {
    this(ACHJNI.new_DebugOutputTarget(), true);
  }

}
