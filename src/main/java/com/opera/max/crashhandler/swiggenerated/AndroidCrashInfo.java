/*
 * Wraps one native crash record by its address, with field accessors that read and write the
 * native struct through ACHJNI. Records form a chain through next, so callers walk them from a
 * list head until getNext returns null. The public constructor allocates a native record and owns
 * it, while every getter that returns an object wraps a non-owning address and builds a new
 * wrapper on each call.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidCrashInfo {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected AndroidCrashInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidCrashInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clears ownership before freeing, so an explicit delete followed by finalize frees the record
   * once; afterwards the address is 0 and any accessor passes 0 to native code.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidCrashInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public AndroidCrashContext getCrash_context() {
    long cPtr = ACHJNI.AndroidCrashInfo_crash_context_get(swigCPtr, this);
    return (cPtr == 0) ? null : new AndroidCrashContext(cPtr, false);
  }

  /**
   * Stores value's address, 0 for null, without changing value's ownership flag; if value owns its
   * native object, it must not be deleted while this record still refers to it.
   */
  public void setCrash_context(AndroidCrashContext value) {
    ACHJNI.AndroidCrashInfo_crash_context_set(swigCPtr, this, AndroidCrashContext.getCPtr(value), value);
  }

  public AndroidJavaThreadInfo getJava_header() {
    long cPtr = ACHJNI.AndroidCrashInfo_java_header_get(swigCPtr, this);
    return (cPtr == 0) ? null : new AndroidJavaThreadInfo(cPtr, false);
  }

  public void setJava_header(AndroidJavaThreadInfo value) {
    ACHJNI.AndroidCrashInfo_java_header_set(swigCPtr, this, AndroidJavaThreadInfo.getCPtr(value), value);
  }

  public AndroidJavaThreadInfo getJava_stack() {
    long cPtr = ACHJNI.AndroidCrashInfo_java_stack_get(swigCPtr, this);
    return (cPtr == 0) ? null : new AndroidJavaThreadInfo(cPtr, false);
  }

  public void setJava_stack(AndroidJavaThreadInfo value) {
    ACHJNI.AndroidCrashInfo_java_stack_set(swigCPtr, this, AndroidJavaThreadInfo.getCPtr(value), value);
  }

  /**
   * Returns null when the native next address is 0, which ends a walk started from
   * AndroidCrashHandler.GetCrashInfoList().
   */
  public AndroidCrashInfo getNext() {
    long cPtr = ACHJNI.AndroidCrashInfo_next_get(swigCPtr, this);
    return (cPtr == 0) ? null : new AndroidCrashInfo(cPtr, false);
  }

  public void setNext(AndroidCrashInfo value) {
    ACHJNI.AndroidCrashInfo_next_set(swigCPtr, this, AndroidCrashInfo.getCPtr(value), value);
  }

  public long getTid() {
    return ACHJNI.AndroidCrashInfo_tid_get(swigCPtr, this);
  }

  public void setTid(long value) {
    ACHJNI.AndroidCrashInfo_tid_set(swigCPtr, this, value);
  }

  public int getStack_depth() {
    return ACHJNI.AndroidCrashInfo_stack_depth_get(swigCPtr, this);
  }

  public void setStack_depth(int value) {
    ACHJNI.AndroidCrashInfo_stack_depth_set(swigCPtr, this, value);
  }

  public AndroidUnwindedData getUnwinded_data() {
    long cPtr = ACHJNI.AndroidCrashInfo_unwinded_data_get(swigCPtr, this);
    return (cPtr == 0) ? null : new AndroidUnwindedData(cPtr, false);
  }

  public void setUnwinded_data(AndroidUnwindedData value) {
    ACHJNI.AndroidCrashInfo_unwinded_data_set(swigCPtr, this, AndroidUnwindedData.getCPtr(value), value);
  }

  public AndroidCrashInfo() {
    this(ACHJNI.new_AndroidCrashInfo(), true);
  }

}
