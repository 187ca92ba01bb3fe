/*
 * Wraps a native record with start and end values, a short permissions value, a name and a next
 * link, forming a chain that can be walked with getNext. Each accessor forwards the stored address
 * to ACHJNI. Only wrappers made by the public constructor own their record and free it in delete.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidMapInfo {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected AndroidMapInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidMapInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidMapInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  public void setStart(long value) {
    ACHJNI.AndroidMapInfo_start_set(swigCPtr, this, value);
  }

  public long getStart() {
    return ACHJNI.AndroidMapInfo_start_get(swigCPtr, this);
  }

  public void setEnd(long value) {
    ACHJNI.AndroidMapInfo_end_set(swigCPtr, this, value);
  }

  public long getEnd() {
    return ACHJNI.AndroidMapInfo_end_get(swigCPtr, this);
  }

  public void setPermissions(short value) {
    ACHJNI.AndroidMapInfo_permissions_set(swigCPtr, this, value);
  }

  public short getPermissions() {
    return ACHJNI.AndroidMapInfo_permissions_get(swigCPtr, this);
  }

  public void setName(String value) {
    ACHJNI.AndroidMapInfo_name_set(swigCPtr, this, value);
  }

  public String getName() {
    return ACHJNI.AndroidMapInfo_name_get(swigCPtr, this);
  }

  public void setNext(AndroidMapInfo value) {
    // Passes both the raw address and the wrapper itself; a null value stores address zero, which
    // makes getNext return null.
    ACHJNI.AndroidMapInfo_next_set(swigCPtr, this, AndroidMapInfo.getCPtr(value), value);
  }

  public AndroidMapInfo getNext() {
    long cPtr = ACHJNI.AndroidMapInfo_next_get(swigCPtr, this);
    // Wrappers returned here borrow the record, so delete on them only clears their own address.
    return (cPtr == 0) ? null : new AndroidMapInfo(cPtr, false);
  }

  public AndroidMapInfo() {
    this(ACHJNI.new_AndroidMapInfo(), true);
  }

}
