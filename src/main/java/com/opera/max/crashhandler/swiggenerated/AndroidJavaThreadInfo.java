/*
 * Wraps a native record holding an info string and a next link, so a chain of records can be
 * walked from Java through getNext. Each accessor hands the stored address to a static ACHJNI
 * method. delete frees the record only when this wrapper owns it, and finalize calls delete as a
 * fallback.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidJavaThreadInfo {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected AndroidJavaThreadInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidJavaThreadInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidJavaThreadInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  public void setInfo(String value) {
    ACHJNI.AndroidJavaThreadInfo_info_set(swigCPtr, this, value);
  }

  public String getInfo() {
    return ACHJNI.AndroidJavaThreadInfo_info_get(swigCPtr, this);
  }

  public void setNext(AndroidJavaThreadInfo value) {
    ACHJNI.AndroidJavaThreadInfo_next_set(swigCPtr, this, AndroidJavaThreadInfo.getCPtr(value), value);
  }

  public AndroidJavaThreadInfo getNext() {
    long cPtr = ACHJNI.AndroidJavaThreadInfo_next_get(swigCPtr, this);
    // A zero address ends the chain as null. The returned wrapper borrows the record, so calling
    // delete on it never frees native memory.
    return (cPtr == 0) ? null : new AndroidJavaThreadInfo(cPtr, false);
  }

  public AndroidJavaThreadInfo() {
    this(ACHJNI.new_AndroidJavaThreadInfo(), true);
  }

}
