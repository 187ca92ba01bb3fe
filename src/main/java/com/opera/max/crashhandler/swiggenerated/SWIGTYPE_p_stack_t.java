/*
 * Keeps an opaque native address so it can be passed back to native calls; it owns nothing and
 * ignores its boolean argument.
 */
package com.opera.max.crashhandler.swiggenerated;

public class SWIGTYPE_p_stack_t {
  private long swigCPtr;

  protected SWIGTYPE_p_stack_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_stack_t() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_stack_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
