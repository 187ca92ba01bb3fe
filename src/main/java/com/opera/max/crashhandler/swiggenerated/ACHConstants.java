/*
 * Declares crash-handler limits and memory-map permission values whose numbers come from native
 * getters in ACHJNI, not literals. They are not compile-time constants, so each is read once when
 * the interface is first initialized, and the native library must already be loaded by then or
 * that initialization fails.
 */
package com.opera.max.crashhandler.swiggenerated;

public interface ACHConstants {
  final static int ANDROID_LINE_MAX_LENGTH = ACHJNI.ANDROID_LINE_MAX_LENGTH_get();
  final static int ANDROID_STACK_MAX_DEPTH = ACHJNI.ANDROID_STACK_MAX_DEPTH_get();
  final static int ANDROID_MAP_INFO_PERMISSION_NONE = ACHJNI.ANDROID_MAP_INFO_PERMISSION_NONE_get();
  final static int ANDROID_MAP_INFO_PERMISSION_READ = ACHJNI.ANDROID_MAP_INFO_PERMISSION_READ_get();
  final static int ANDROID_MAP_INFO_PERMISSION_WRITE = ACHJNI.ANDROID_MAP_INFO_PERMISSION_WRITE_get();
  final static int ANDROID_MAP_INFO_PERMISSION_EXECUTE = ACHJNI.ANDROID_MAP_INFO_PERMISSION_EXECUTE_get();
  final static int ANDROID_MAP_INFO_PERMISSION_PRIVATE = ACHJNI.ANDROID_MAP_INFO_PERMISSION_PRIVATE_get();
}
