/*
 * Wraps the address of a native crash context. The ownership flag decides whether delete, also
 * called from finalize, frees the native object, and delete clears the flag before freeing so a
 * second call cannot free twice.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidCrashContext {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected AndroidCrashContext(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidCrashContext obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidCrashContext(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Returns a non-owning wrapper, so neither delete nor finalize frees the context; returns null
   * when native code returns address 0.
   */
  public static AndroidCrashContext Create(AndroidUserContext context) {
    long cPtr = ACHJNI.AndroidCrashContext_Create(AndroidUserContext.getCPtr(context), context);
    return (cPtr == 0) ? null : new AndroidCrashContext(cPtr, false);
  }

  public AndroidLogMessage GetLogMessage() {
    long cPtr = ACHJNI.AndroidCrashContext_GetLogMessage(swigCPtr, this);
    return (cPtr == 0) ? null : new AndroidLogMessage(cPtr, false);
  }

}
