/*
 * Holds a native record carrying one message string, created with that string and read or replaced
 * through ACHJNI calls on the stored address.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidLogMessage {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected AndroidLogMessage(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidLogMessage obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Frees the record at most once: the owner flag is cleared before the native delete, and the
   * address is zeroed whether or not this wrapper owned it.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidLogMessage(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  public void setMessage(String value) {
    ACHJNI.AndroidLogMessage_message_set(swigCPtr, this, value);
  }

  public String getMessage() {
    return ACHJNI.AndroidLogMessage_message_get(swigCPtr, this);
  }

  public AndroidLogMessage(String message) {
    this(ACHJNI.new_AndroidLogMessage(message), true);
  }

}
