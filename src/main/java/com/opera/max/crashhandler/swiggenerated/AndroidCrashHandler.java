/*
 * Exposes the native crash handler as static calls that forward their arguments to ACHJNI,
 * converting wrapper objects to raw addresses with getCPtr. Each returned wrapper is built
 * non-owning, so freeing those native objects is left to native code, and a returned address of 0
 * becomes null. An instance holds only an address, and its constructor is protected.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidCrashHandler {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected AndroidCrashHandler(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidCrashHandler obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * An owning wrapper cannot release its native object: the first call clears the flag and throws
   * before the address is zeroed, and a second call then only zeroes it. This class has no
   * finalize calling delete, so garbage collection never triggers the throw.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      swigCPtr = 0;
    }
  }

  public static void Create(String crash_data_dir) {
    ACHJNI.AndroidCrashHandler_Create(crash_data_dir);
  }

  public static void HandleCrash(int sig, SWIGTYPE_p_siginfo_t info, SWIGTYPE_p_void user_ctx) {
    ACHJNI.AndroidCrashHandler_HandleCrash(sig, SWIGTYPE_p_siginfo_t.getCPtr(info), SWIGTYPE_p_void.getCPtr(user_ctx));
  }

  public static void HandleSignal(int sig, SWIGTYPE_p_siginfo_t info, SWIGTYPE_p_void user_ctx) {
    ACHJNI.AndroidCrashHandler_HandleSignal(sig, SWIGTYPE_p_siginfo_t.getCPtr(info), SWIGTYPE_p_void.getCPtr(user_ctx));
  }

  public static void PerformNativeCrash() {
    ACHJNI.AndroidCrashHandler_PerformNativeCrash();
  }

  public static void HandleDumpOnDemand() {
    ACHJNI.AndroidCrashHandler_HandleDumpOnDemand();
  }

  public static void SaveJavaVm(SWIGTYPE_p_JavaVM vm, int android_sdk_version) {
    ACHJNI.AndroidCrashHandler_SaveJavaVm(SWIGTYPE_p_JavaVM.getCPtr(vm), android_sdk_version);
  }

  /**
   * Passes data and info as addresses along with n; the result wraps whatever address native code
   * returns and is null when that address is 0.
   */
  public static AndroidUnwindedLogData GetUnwindedLogData(AndroidUnwindedLogData data, AndroidCrashInfo info, int n) {
    long cPtr = ACHJNI.AndroidCrashHandler_GetUnwindedLogData(AndroidUnwindedLogData.getCPtr(data), data, AndroidCrashInfo.getCPtr(info), info, n);
    return (cPtr == 0) ? null : new AndroidUnwindedLogData(cPtr, false);
  }

  public static AndroidCrashInfo GetCrashInfoList() {
    long cPtr = ACHJNI.AndroidCrashHandler_GetCrashInfoList();
    return (cPtr == 0) ? null : new AndroidCrashInfo(cPtr, false);
  }

  public static AndroidMapInfo GetMapInfoList() {
    long cPtr = ACHJNI.AndroidCrashHandler_GetMapInfoList();
    return (cPtr == 0) ? null : new AndroidMapInfo(cPtr, false);
  }

  public static AndroidMapInfo RegenerateMapInfoList() {
    long cPtr = ACHJNI.AndroidCrashHandler_RegenerateMapInfoList();
    return (cPtr == 0) ? null : new AndroidMapInfo(cPtr, false);
  }

}
