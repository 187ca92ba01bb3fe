/*
 * Carries an opaque native address for passing to native calls; it never frees it and ignores its
 * boolean argument.
 */
package com.opera.max.crashhandler.swiggenerated;

public class SWIGTYPE_p_JavaVM {
  private long swigCPtr;

  protected SWIGTYPE_p_JavaVM(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_JavaVM() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_JavaVM obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
