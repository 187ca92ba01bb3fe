/*
 * Wraps a native record with relative_pc and pc_offset values, a status, a library name and a
 * symbol name. Numbers and strings pass straight through ACHJNI calls on the stored address. The
 * status is turned to and from its int value through AndroidCrashHandlerStatus. The public
 * constructor allocates an owned record, which delete frees once.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidUnwindedLogData {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected AndroidUnwindedLogData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidUnwindedLogData obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Synchronized so that two threads, such as a caller and the finalizer, cannot both see a
   * nonzero owned address and free it twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidUnwindedLogData(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  public void setRelative_pc(long value) {
    ACHJNI.AndroidUnwindedLogData_relative_pc_set(swigCPtr, this, value);
  }

  public long getRelative_pc() {
    return ACHJNI.AndroidUnwindedLogData_relative_pc_get(swigCPtr, this);
  }

  public void setPc_offset(long value) {
    ACHJNI.AndroidUnwindedLogData_pc_offset_set(swigCPtr, this, value);
  }

  public long getPc_offset() {
    return ACHJNI.AndroidUnwindedLogData_pc_offset_get(swigCPtr, this);
  }

  public void setStatus(AndroidCrashHandlerStatus value) {
    ACHJNI.AndroidUnwindedLogData_status_set(swigCPtr, this, value.swigValue());
  }

  public AndroidCrashHandlerStatus getStatus() {
    return AndroidCrashHandlerStatus.swigToEnum(ACHJNI.AndroidUnwindedLogData_status_get(swigCPtr, this));
  }

  public void setLibrary_name(String value) {
    ACHJNI.AndroidUnwindedLogData_library_name_set(swigCPtr, this, value);
  }

  public String getLibrary_name() {
    return ACHJNI.AndroidUnwindedLogData_library_name_get(swigCPtr, this);
  }

  public void setSymbol_name(String value) {
    ACHJNI.AndroidUnwindedLogData_symbol_name_set(swigCPtr, this, value);
  }

  public String getSymbol_name() {
    return ACHJNI.AndroidUnwindedLogData_symbol_name_get(swigCPtr, this);
  }

  /**
   * Allocates a fresh native record; until delete runs, this wrapper is responsible for freeing
   * it.
   */
  public AndroidUnwindedLogData() {
    this(ACHJNI.new_AndroidUnwindedLogData(), true);
  }

}
