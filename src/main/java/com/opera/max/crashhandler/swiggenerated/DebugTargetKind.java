/*
 * Models a fixed set of three kinds as final instances, each carrying a name and an int value. The
 * first value comes from native code through ACHJNI. Each later constant takes the next integer
 * through the shared swigNext counter, so declaration order sets the values. swigToEnum turns an
 * int back into its instance.
 */
package com.opera.max.crashhandler.swiggenerated;

public final class DebugTargetKind {
  public final static DebugTargetKind kDebugTargetUnknown = new DebugTargetKind("kDebugTargetUnknown", ACHJNI.kDebugTargetUnknown_get());
  public final static DebugTargetKind kDebugTargetLog = new DebugTargetKind("kDebugTargetLog");
  public final static DebugTargetKind kDebugTargetFile = new DebugTargetKind("kDebugTargetFile");

  public final int swigValue() {
    return swigValue;
  }

  public final String toString() {
    return swigName;
  }

  public static DebugTargetKind swigToEnum(int swigValue) {
    // Fast path: if the value is a valid array index and the constant at that index holds that
    // value, it is returned directly, as when the values are 0, 1, 2 in order. Otherwise a linear
    // scan looks for a match.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + DebugTargetKind.class + " with value " + swigValue);
  }

  private DebugTargetKind(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private DebugTargetKind(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private DebugTargetKind(String swigName, DebugTargetKind swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static DebugTargetKind[] swigValues = { kDebugTargetUnknown, kDebugTargetLog, kDebugTargetFile };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
