/*
 * Forwards two static calls to ACHJNI, one taking an int mask and one taking a path with an int
 * mode; neither uses instance state.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidNativeUtils {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected AndroidNativeUtils(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidNativeUtils obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidNativeUtils(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  /**
   * Static, so it runs without creating an instance or allocating the native object that the
   * constructor makes.
   */
  public static void setUmask(int mask) {
    ACHJNI.AndroidNativeUtils_setUmask(mask);
  }

  public static void callChmod(String path, int mode) {
    ACHJNI.AndroidNativeUtils_callChmod(path, mode);
  }

  public AndroidNativeUtils() {
    this(ACHJNI.new_AndroidNativeUtils(), true);
  }

}
