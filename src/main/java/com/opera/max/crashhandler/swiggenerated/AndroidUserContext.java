/*
 * Wraps a native record with a flags value, a link to another such record and a stack value.
 * getLink returns a non-owning wrapper, or null when the address is zero. The stack is handed over
 * only as an opaque SWIGTYPE_p_stack_t address holder.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidUserContext {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected AndroidUserContext(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidUserContext obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidUserContext(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  public void setFlags(long value) {
    ACHJNI.AndroidUserContext_flags_set(swigCPtr, this, value);
  }

  public long getFlags() {
    return ACHJNI.AndroidUserContext_flags_get(swigCPtr, this);
  }

  public void setLink(AndroidUserContext value) {
    ACHJNI.AndroidUserContext_link_set(swigCPtr, this, AndroidUserContext.getCPtr(value), value);
  }

  public AndroidUserContext getLink() {
    long cPtr = ACHJNI.AndroidUserContext_link_get(swigCPtr, this);
    return (cPtr == 0) ? null : new AndroidUserContext(cPtr, false);
  }

  public void setStack(SWIGTYPE_p_stack_t value) {
    ACHJNI.AndroidUserContext_stack_set(swigCPtr, this, SWIGTYPE_p_stack_t.getCPtr(value));
  }

  public SWIGTYPE_p_stack_t getStack() {
    // Each call builds a new holder for the address. That class's constructor ignores the true
    // flag, so the holder owns and frees nothing.
    return new SWIGTYPE_p_stack_t(ACHJNI.AndroidUserContext_stack_get(swigCPtr, this), true);
  }

  public AndroidUserContext() {
    this(ACHJNI.new_AndroidUserContext(), true);
  }

}
