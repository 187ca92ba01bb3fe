/*
 * Models native crash-handler status codes as a fixed set of instances, each pairing a name with
 * an int, and maps ints back to instances. ACHS_OK takes its number from native code and each
 * later constant takes the next integer, so if ACHS_OK is 0 the five values are 0 to 4.
 */
package com.opera.max.crashhandler.swiggenerated;

public final class AndroidCrashHandlerStatus {
  public final static AndroidCrashHandlerStatus ACHS_OK = new AndroidCrashHandlerStatus("ACHS_OK", ACHJNI.ACHS_OK_get());
  public final static AndroidCrashHandlerStatus ACHS_END_OF_STACK = new AndroidCrashHandlerStatus("ACHS_END_OF_STACK");
  public final static AndroidCrashHandlerStatus ACHS_FAILURE = new AndroidCrashHandlerStatus("ACHS_FAILURE");
  public final static AndroidCrashHandlerStatus ACHS_MEMORY_READ_ERROR = new AndroidCrashHandlerStatus("ACHS_MEMORY_READ_ERROR");
  public final static AndroidCrashHandlerStatus ACHS_UNSUPPORTED = new AndroidCrashHandlerStatus("ACHS_UNSUPPORTED");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * First tries a direct array index, which succeeds when a value equals its position, as it does
   * when ACHS_OK is 0; otherwise it scans every entry, and a value with no match throws
   * IllegalArgumentException.
   */
  public static AndroidCrashHandlerStatus swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + AndroidCrashHandlerStatus.class + " with value " + swigValue);
  }

  private AndroidCrashHandlerStatus(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private AndroidCrashHandlerStatus(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private AndroidCrashHandlerStatus(String swigName, AndroidCrashHandlerStatus swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Static fields initialize in text order, so this array is built after the five constants exist
   * and holds no nulls; swigNext is reset to 0 only after all five constructors have used it.
   */
  private static AndroidCrashHandlerStatus[] swigValues = { ACHS_OK, ACHS_END_OF_STACK, ACHS_FAILURE, ACHS_MEMORY_READ_ERROR, ACHS_UNSUPPORTED };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
