/*
 * Wraps a native record holding a pc value and a status. The status crosses to native code as an
 * int: setStatus sends the constant's swigValue, and getStatus maps the int back through
 * AndroidCrashHandlerStatus.swigToEnum. delete frees only an owned record, and finalize calls
 * delete.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidUnwindedData {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected AndroidUnwindedData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidUnwindedData obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidUnwindedData(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  public void setPc(long value) {
    ACHJNI.AndroidUnwindedData_pc_set(swigCPtr, this, value);
  }

  public long getPc() {
    return ACHJNI.AndroidUnwindedData_pc_get(swigCPtr, this);
  }

  public void setStatus(AndroidCrashHandlerStatus value) {
    // A null status throws NullPointerException here, before any native call.
    ACHJNI.AndroidUnwindedData_status_set(swigCPtr, this, value.swigValue());
  }

  public AndroidCrashHandlerStatus getStatus() {
    return AndroidCrashHandlerStatus.swigToEnum(ACHJNI.AndroidUnwindedData_status_get(swigCPtr, this));
  }

  public AndroidUnwindedData() {
    this(ACHJNI.new_AndroidUnwindedData(), true);
  }

}
