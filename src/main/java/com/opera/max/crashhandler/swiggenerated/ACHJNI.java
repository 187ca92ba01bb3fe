/*
 * Declares the native entry points that the wrapper classes in this package call; this class holds
 * no state. Native structs travel as raw addresses in long values, where 0 means no object, and
 * each Java wrapper turns an address into an object, tracks whether it owns it and calls the
 * matching delete_ method. The entries are constant getters, new_/delete_ pairs for allocation,
 * per-field _get/_set accessors, and static functions of the crash handler and native utilities. A
 * native method with no implementation fails with UnsatisfiedLinkError only when it is first
 * called.
 */
package com.opera.max.crashhandler.swiggenerated;

public class ACHJNI {
  /**
   * Each of these getters returns one native value; ACHConstants reads them once during its
   * initialization to fill its fields.
   */
  public final static native int ANDROID_LINE_MAX_LENGTH_get();
  public final static native int ANDROID_STACK_MAX_DEPTH_get();
  public final static native int ANDROID_MAP_INFO_PERMISSION_NONE_get();
  public final static native int ANDROID_MAP_INFO_PERMISSION_READ_get();
  public final static native int ANDROID_MAP_INFO_PERMISSION_WRITE_get();
  public final static native int ANDROID_MAP_INFO_PERMISSION_EXECUTE_get();
  public final static native int ANDROID_MAP_INFO_PERMISSION_PRIVATE_get();
  public final static native int kDebugTargetUnknown_get();
  /**
   * ACHS_OK_get seeds AndroidCrashHandlerStatus.ACHS_OK; the later status values are numbered from
   * it on the Java side, so this is the only status number read from native code.
   */
  public final static native int ACHS_OK_get();
  /**
   * new_ returns the address of a newly allocated native object and delete_ frees that address, so
   * delete_ must run at most once per address.
   */
  public final static native void delete_DebugOutputTarget(long jarg1);
  public final static native long new_DebugOutputTarget();
  /**
   * Field accessors take the object's address plus its Java wrapper; passing the wrapper keeps it
   * reachable during the call, so a finalizer that frees the address cannot run while native code
   * is using it.
   */
  public final static native int DebugOutputTarget_which_get(long jarg1, DebugOutputTarget jarg1_);
  public final static native void DebugOutputTarget_which_set(long jarg1, DebugOutputTarget jarg1_, int jarg2);
  public final static native void delete_AndroidLogMessage(long jarg1);
  /**
   * Unlike the other allocators, this one takes the message text as its only argument.
   */
  public final static native long new_AndroidLogMessage(String jarg1);
  public final static native String AndroidLogMessage_message_get(long jarg1, AndroidLogMessage jarg1_);
  public final static native void AndroidLogMessage_message_set(long jarg1, AndroidLogMessage jarg1_, String jarg2);
  public final static native void delete_AndroidUserContext(long jarg1);
  public final static native long new_AndroidUserContext();
  /**
   * link is a pointer field: the getter returns an address, 0 when unset, and the setter takes the
   * target's address together with its wrapper, while stack and flags travel as plain long values.
   */
  public final static native long AndroidUserContext_link_get(long jarg1, AndroidUserContext jarg1_);
  public final static native void AndroidUserContext_link_set(long jarg1, AndroidUserContext jarg1_, long jarg2, AndroidUserContext jarg2_);
  public final static native long AndroidUserContext_stack_get(long jarg1, AndroidUserContext jarg1_);
  public final static native void AndroidUserContext_stack_set(long jarg1, AndroidUserContext jarg1_, long jarg2);
  public final static native long AndroidUserContext_flags_get(long jarg1, AndroidUserContext jarg1_);
  public final static native void AndroidUserContext_flags_set(long jarg1, AndroidUserContext jarg1_, long jarg2);
  /**
   * AndroidCrashContext has a delete_ but no new_; its objects come from
   * AndroidCrashContext_Create, which takes a user context, and GetLogMessage returns the address
   * of an AndroidLogMessage.
   */
  public final static native void delete_AndroidCrashContext(long jarg1);
  public final static native long AndroidCrashContext_Create(long jarg1, AndroidUserContext jarg1_);
  public final static native long AndroidCrashContext_GetLogMessage(long jarg1, AndroidCrashContext jarg1_);
  public final static native void delete_AndroidJavaThreadInfo(long jarg1);
  /**
   * AndroidJavaThreadInfo holds a string and a next address, so a chain of them is walked by
   * reading next until it returns 0.
   */
  public final static native long new_AndroidJavaThreadInfo();
  public final static native String AndroidJavaThreadInfo_info_get(long jarg1, AndroidJavaThreadInfo jarg1_);
  public final static native void AndroidJavaThreadInfo_info_set(long jarg1, AndroidJavaThreadInfo jarg1_, String jarg2);
  public final static native long AndroidJavaThreadInfo_next_get(long jarg1, AndroidJavaThreadInfo jarg1_);
  public final static native void AndroidJavaThreadInfo_next_set(long jarg1, AndroidJavaThreadInfo jarg1_, long jarg2, AndroidJavaThreadInfo jarg2_);
  public final static native void delete_AndroidMapInfo(long jarg1);
  /**
   * AndroidMapInfo holds start and end as long values, permissions as a short and a name, plus a
   * next address for chaining; permissions is a short here while the ACHConstants permission
   * values are int.
   */
  public final static native long new_AndroidMapInfo();
  public final static native long AndroidMapInfo_start_get(long jarg1, AndroidMapInfo jarg1_);
  public final static native void AndroidMapInfo_start_set(long jarg1, AndroidMapInfo jarg1_, long jarg2);
  public final static native long AndroidMapInfo_end_get(long jarg1, AndroidMapInfo jarg1_);
  public final static native void AndroidMapInfo_end_set(long jarg1, AndroidMapInfo jarg1_, long jarg2);
  public final static native short AndroidMapInfo_permissions_get(long jarg1, AndroidMapInfo jarg1_);
  public final static native void AndroidMapInfo_permissions_set(long jarg1, AndroidMapInfo jarg1_, short jarg2);
  public final static native String AndroidMapInfo_name_get(long jarg1, AndroidMapInfo jarg1_);
  public final static native void AndroidMapInfo_name_set(long jarg1, AndroidMapInfo jarg1_, String jarg2);
  public final static native long AndroidMapInfo_next_get(long jarg1, AndroidMapInfo jarg1_);
  public final static native void AndroidMapInfo_next_set(long jarg1, AndroidMapInfo jarg1_, long jarg2, AndroidMapInfo jarg2_);
  public final static native void delete_AndroidUnwindedData(long jarg1);
  /**
   * AndroidUnwindedData carries a status int and a pc value; AndroidUnwindedLogData below adds
   * relative_pc, pc_offset and library and symbol name strings.
   */
  public final static native long new_AndroidUnwindedData();
  public final static native int AndroidUnwindedData_status_get(long jarg1, AndroidUnwindedData jarg1_);
  public final static native void AndroidUnwindedData_status_set(long jarg1, AndroidUnwindedData jarg1_, int jarg2);
  public final static native long AndroidUnwindedData_pc_get(long jarg1, AndroidUnwindedData jarg1_);
  public final static native void AndroidUnwindedData_pc_set(long jarg1, AndroidUnwindedData jarg1_, long jarg2);
  public final static native void delete_AndroidUnwindedLogData(long jarg1);
  public final static native long new_AndroidUnwindedLogData();
  public final static native int AndroidUnwindedLogData_status_get(long jarg1, AndroidUnwindedLogData jarg1_);
  public final static native void AndroidUnwindedLogData_status_set(long jarg1, AndroidUnwindedLogData jarg1_, int jarg2);
  public final static native long AndroidUnwindedLogData_relative_pc_get(long jarg1, AndroidUnwindedLogData jarg1_);
  public final static native void AndroidUnwindedLogData_relative_pc_set(long jarg1, AndroidUnwindedLogData jarg1_, long jarg2);
  public final static native long AndroidUnwindedLogData_pc_offset_get(long jarg1, AndroidUnwindedLogData jarg1_);
  public final static native void AndroidUnwindedLogData_pc_offset_set(long jarg1, AndroidUnwindedLogData jarg1_, long jarg2);
  public final static native String AndroidUnwindedLogData_library_name_get(long jarg1, AndroidUnwindedLogData jarg1_);
  public final static native void AndroidUnwindedLogData_library_name_set(long jarg1, AndroidUnwindedLogData jarg1_, String jarg2);
  public final static native String AndroidUnwindedLogData_symbol_name_get(long jarg1, AndroidUnwindedLogData jarg1_);
  public final static native void AndroidUnwindedLogData_symbol_name_set(long jarg1, AndroidUnwindedLogData jarg1_, String jarg2);
  public final static native void delete_AndroidCrashInfo(long jarg1);
  /**
   * Each pointer field of AndroidCrashInfo (crash_context, java_header, java_stack, next,
   * unwinded_data) has a getter returning an address and a setter taking an address plus a
   * wrapper; tid and stack_depth are plain values.
   */
  public final static native long new_AndroidCrashInfo();
  public final static native long AndroidCrashInfo_crash_context_get(long jarg1, AndroidCrashInfo jarg1_);
  public final static native void AndroidCrashInfo_crash_context_set(long jarg1, AndroidCrashInfo jarg1_, long jarg2, AndroidCrashContext jarg2_);
  public final static native long AndroidCrashInfo_java_header_get(long jarg1, AndroidCrashInfo jarg1_);
  public final static native void AndroidCrashInfo_java_header_set(long jarg1, AndroidCrashInfo jarg1_, long jarg2, AndroidJavaThreadInfo jarg2_);
  public final static native long AndroidCrashInfo_java_stack_get(long jarg1, AndroidCrashInfo jarg1_);
  public final static native void AndroidCrashInfo_java_stack_set(long jarg1, AndroidCrashInfo jarg1_, long jarg2, AndroidJavaThreadInfo jarg2_);
  public final static native long AndroidCrashInfo_next_get(long jarg1, AndroidCrashInfo jarg1_);
  public final static native void AndroidCrashInfo_next_set(long jarg1, AndroidCrashInfo jarg1_, long jarg2, AndroidCrashInfo jarg2_);
  public final static native long AndroidCrashInfo_tid_get(long jarg1, AndroidCrashInfo jarg1_);
  public final static native void AndroidCrashInfo_tid_set(long jarg1, AndroidCrashInfo jarg1_, long jarg2);
  public final static native int AndroidCrashInfo_stack_depth_get(long jarg1, AndroidCrashInfo jarg1_);
  public final static native void AndroidCrashInfo_stack_depth_set(long jarg1, AndroidCrashInfo jarg1_, int jarg2);
  public final static native long AndroidCrashInfo_unwinded_data_get(long jarg1, AndroidCrashInfo jarg1_);
  public final static native void AndroidCrashInfo_unwinded_data_set(long jarg1, AndroidCrashInfo jarg1_, long jarg2, AndroidUnwindedData jarg2_);
  public final static native void delete_AndroidNativeUtils(long jarg1);
  public final static native long new_AndroidNativeUtils();
  /**
   * These two take no object address and act as static functions, even though AndroidNativeUtils
   * also has an allocator and a destructor.
   */
  public final static native void AndroidNativeUtils_setUmask(int jarg1);
  public final static native void AndroidNativeUtils_callChmod(String jarg1, int jarg2);
  /**
   * Crash-handler entry points are static and take no object address; HandleCrash and HandleSignal
   * receive a signal number plus two raw addresses, and SaveJavaVm receives an address plus an SDK
   * version.
   */
  public final static native void AndroidCrashHandler_Create(String jarg1);
  public final static native void AndroidCrashHandler_HandleCrash(int jarg1, long jarg2, long jarg3);
  public final static native void AndroidCrashHandler_HandleSignal(int jarg1, long jarg2, long jarg3);
  public final static native void AndroidCrashHandler_PerformNativeCrash();
  public final static native void AndroidCrashHandler_HandleDumpOnDemand();
  public final static native void AndroidCrashHandler_SaveJavaVm(long jarg1, int jarg2);
  /**
   * Takes two object addresses with their wrappers and an int, and returns an address; the three
   * list functions below return addresses of native list heads, 0 meaning none.
   */
  public final static native long AndroidCrashHandler_GetUnwindedLogData(long jarg1, AndroidUnwindedLogData jarg1_, long jarg2, AndroidCrashInfo jarg2_, int jarg3);
  public final static native long AndroidCrashHandler_GetCrashInfoList();
  public final static native long AndroidCrashHandler_GetMapInfoList();
  public final static native long AndroidCrashHandler_RegenerateMapInfoList();
}
