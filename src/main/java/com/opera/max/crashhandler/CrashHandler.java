/*
 * Captures crashes and writes them as log files in the app's logs directory through a
 * FileCATMultipartLogger. init loads the native library and creates that directory; only when the
 * directory exists does it chain a Java uncaught-exception handler and create the native handler.
 * A Java crash reuses the native crash info when it is available, replacing its Java stack with
 * the exception text; otherwise a reduced dump lists every Java thread. Both dump paths are
 * synchronized, share the static sCrashLogSender, and write the header, libraries, metadata and
 * threads in that order before calling finish.
 */
package com.opera.max.crashhandler;

import android.content.Context;

import com.opera.max.crashhandler.swiggenerated.ACH;
import com.opera.max.crashhandler.swiggenerated.AndroidCrashContext;
import com.opera.max.crashhandler.swiggenerated.AndroidCrashHandlerStatus;
import com.opera.max.crashhandler.swiggenerated.AndroidCrashInfo;
import com.opera.max.crashhandler.swiggenerated.AndroidJavaThreadInfo;
import com.opera.max.crashhandler.swiggenerated.AndroidLogMessage;
import com.opera.max.crashhandler.swiggenerated.AndroidMapInfo;
import com.opera.max.crashhandler.swiggenerated.AndroidUnwindedLogData;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

public class CrashHandler {
    private static final String NATIVE_LIBRARY = "crash_handler";
    private static File filesDir;
    /**
     * Current logger, replaced at the start of each dump; the private send helpers write to
     * whichever logger was set last, and they are called only from the two synchronized dump
     * methods.
     */
    private static CrashHandler$CrashLogger sCrashLogSender;
    static boolean sNativeLibLoaded;

    private static String exceptionToString(Throwable exception) {
        StringWriter stringWriter = new StringWriter();
        exception.printStackTrace(new PrintWriter(stringWriter));
        // printStackTrace indents frames with tabs, so removing them turns "\tat a.B.c(B.java:5)"
        // into "at a.B.c(B.java:5)".
        return stringWriter.toString().replaceAll("\t", "");
    }

    private static String formatString(String str, Object... args) {
        return String.format(Locale.US, str, args);
    }

    private static String getJavaStacksDumpPath(Context context) {
        return context.getFilesDir() + "/crash_java.log";
    }

    public static String getLogsDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separatorChar + "logs";
    }

    static void handleJavaCrash(Throwable exception) {
        // The native dump is triggered before the crash info list is read; when no native handler
        // was created, this call does nothing and the next one returns null.
        CrashHandler$NativeCrashHandler.handleDumpOnDemand();
        AndroidCrashInfo crashInfoList = CrashHandler$NativeCrashHandler.getCrashInfoList();
        if (crashInfoList == null) {
            // With no native data, the dump falls back to Java thread stacks only.
            sendReducedCrashDump(exception);
        } else {
            // A depth of 0 makes sendCallStack write no native frames, and a null context makes
            // sendThreadRegisters write only its heading, so this Java crash carries no native
            // stack or registers.
            crashInfoList.setStack_depth(0);
            crashInfoList.setCrash_context(null);
            if (crashInfoList.getJava_stack() != null) {
                // Deletes the head of the Java stack list and advances, repeating until only the
                // last node remains; for A, B, C it deletes A, then B, and keeps C, whose text is
                // then overwritten.
                AndroidJavaThreadInfo next = crashInfoList.getJava_stack().getNext();
                while (next != null) {
                    crashInfoList.getJava_stack().delete();
                    crashInfoList.setJava_stack(next);
                    next = next.getNext();
                }
            } else {
                crashInfoList.setJava_stack(new AndroidJavaThreadInfo());
            }
            // Only the first crash info entry is changed; sendCrashInfoList writes the entries
            // reached through getNext unchanged.
            crashInfoList.getJava_stack().setInfo(exceptionToString(exception));
            sendCrashDump(crashInfoList);
        }
    }

    public static void handleNativeCrash() {
        sendCrashDump(CrashHandler$NativeCrashHandler.getCrashInfoList());
    }

    public static void init(Context context) {
        CrashExtras.setContext(context);
        loadLibrary();
        CrashHandler$NativeUtils.setUmask(63);
        filesDir = new File(getLogsDirectory(context));
        // Handlers are installed only if the logs directory exists or can be made; otherwise this
        // class captures no crashes.
        if (filesDir.exists() || filesDir.mkdir()) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler$JavaCrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
            CrashHandler$NativeCrashHandler.create(getJavaStacksDumpPath(context));
        }
    }

    private static void loadLibrary() {
        System.loadLibrary(NATIVE_LIBRARY);
        sNativeLibLoaded = true;
    }

    private static void sendCallStack(AndroidCrashInfo crashInfo) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("[[Stack trace]]\n");
        // Clamps the reported depth to ACH.ANDROID_STACK_MAX_DEPTH and writes the limit back into
        // crashInfo, so at most that many frames are requested.
        if (ACH.ANDROID_STACK_MAX_DEPTH < crashInfo.getStack_depth()) {
            crashInfo.setStack_depth(ACH.ANDROID_STACK_MAX_DEPTH);
        }
        int stack_depth = crashInfo.getStack_depth();
        for (int i = 0; i < stack_depth; i++) {
            // Each frame is fetched from the native side by index into a fresh
            // AndroidUnwindedLogData, and its status chooses which line format is written.
            AndroidUnwindedLogData unwindedLogData = CrashHandler$NativeCrashHandler.getUnwindedLogData(new AndroidUnwindedLogData(), crashInfo, i);
            AndroidCrashHandlerStatus status = unwindedLogData.getStatus();
            if (status == AndroidCrashHandlerStatus.ACHS_OK) {
                if (unwindedLogData.getSymbol_name() != null) {
                    // Example: frame 3 at relative pc 0x1a2b in libfoo.so, symbol bar, offset 16,
                    // gives "#03  pc 00001a2b  libfoo.so (bar + 16)"; a zero offset drops " + 16",
                    // and a missing symbol drops the parentheses.
                    if (unwindedLogData.getPc_offset() != 0) {
                        sb.append(formatString("#%02d  pc %08x  %s (%s + %d)\n", Integer.valueOf(i), Long.valueOf(unwindedLogData.getRelative_pc()), unwindedLogData.getLibrary_name(), unwindedLogData.getSymbol_name(), Long.valueOf(unwindedLogData.getPc_offset())));
                    } else {
                        sb.append(formatString("#%02d  pc %08x  %s (%s)\n", Integer.valueOf(i), Long.valueOf(unwindedLogData.getRelative_pc()), unwindedLogData.getLibrary_name(), unwindedLogData.getSymbol_name()));
                    }
                } else {
                    sb.append(formatString("#%02d  pc %08x  %s\n", Integer.valueOf(i), Long.valueOf(unwindedLogData.getRelative_pc()), unwindedLogData.getLibrary_name()));
                }
            } else if (status == AndroidCrashHandlerStatus.ACHS_FAILURE) {
                // Unwinding failures still produce a numbered line with a fixed deaddead pc; a
                // status other than the four tested adds no line for that frame.
                sb.append(formatString("#%02d  pc deaddead  <undefined failure during stack unwinding>\n", Integer.valueOf(i)));
            } else if (status == AndroidCrashHandlerStatus.ACHS_MEMORY_READ_ERROR) {
                sb.append(formatString("#%02d  pc deaddead  <memory read error during stack unwinding>\n", Integer.valueOf(i)));
            } else if (status == AndroidCrashHandlerStatus.ACHS_UNSUPPORTED) {
                sb.append(formatString("#%02d  pc deaddead  <unsupported unwinding data>\n", Integer.valueOf(i)));
            }
        }
        for (AndroidJavaThreadInfo java_stack = crashInfo.getJava_stack(); java_stack != null; java_stack = java_stack.getNext()) {
            sb.append(java_stack.getInfo() != null ? java_stack.getInfo() : "");
        }
        sb.append("\n");
        sCrashLogSender.addToFile(sb.toString());
    }

    /**
     * Each dump creates a new logger, and if that fails nothing is written. Otherwise sections are
     * written in order until one throws, and finish and getResponse run either way, with the
     * response discarded.
     */
    private static synchronized void sendCrashDump(AndroidCrashInfo crashInfo) {
        boolean logFileCreated = false;
        try {
            sCrashLogSender = new FileCATMultipartLogger(filesDir);
            logFileCreated = true;
        } catch (IOException e) {}
        if (logFileCreated) {
            try {
                sendCrashLogFileHeader();
                sendMapsInfoList();
                sendExtraInfo();
                sendCrashInfoList(crashInfo);
            } catch (IOException e) {
            } finally {
                try {
                    sCrashLogSender.finish();
                    sCrashLogSender.getResponse();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void sendCrashException(Throwable crashThrowable) throws IOException {
        // The crashing thread is written first with its real exception; every other thread in the
        // earlier snapshot follows, told apart by thread id.
        Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        sendThreadInfo(Thread.currentThread(), crashThrowable);
        // One Throwable is reused to carry each other thread's frames; sendThreadInfo later drops
        // its "java.lang.Throwable" header line.
        Throwable throwable = new Throwable();
        for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
            if (entry.getKey().getId() != Thread.currentThread().getId()) {
                throwable.setStackTrace(entry.getValue());
                sendThreadInfo(entry.getKey(), throwable);
            }
        }
    }

    private static void sendCrashInfoList(AndroidCrashInfo crashInfo) throws IOException {
        // Each crash info in the linked list becomes one thread block containing Java info, then
        // registers, then the call stack.
        while (crashInfo != null) {
            sendThreadInfo(crashInfo);
            sendThreadRegisters(crashInfo);
            sendCallStack(crashInfo);
            crashInfo = crashInfo.getNext();
        }
    }

    private static void sendCrashLogFileHeader() throws IOException {
        sCrashLogSender.addFile(CrashExtras.getCrashlogFilename(), formatString("SAMPLE-CRASHLOG V1 %s %s %s Android %s/%s\n\n", "SampleApp", CrashExtras.getVersionName(), CrashExtras.getBuildNumber(), CrashExtras.getCpuAbi(), CrashExtras.getAndroidVersionName()));
    }

    private static void sendExtraInfo() throws IOException {
        sCrashLogSender.addToFile("[metadata]\n" + CrashExtras.getAllExtras() + "\n");
    }

    private static void sendMapsInfoList() throws IOException {
        sCrashLogSender.addToFile("[Used libraries]\n");
        AndroidMapInfo mapInfoList = CrashHandler$NativeCrashHandler.getMapInfoList();
        while (mapInfoList != null) {
            // Only mappings with the execute permission bit are listed; a mapping from 0x7f000000
            // to 0x7f001000 named libc.so is written as "7f000000-7f001000 libc.so".
            if ((mapInfoList.getPermissions() & ACH.ANDROID_MAP_INFO_PERMISSION_EXECUTE) != 0) {
                sCrashLogSender.addToFile(formatString("%x-%x %s\n", mapInfoList.getStart(), mapInfoList.getEnd(), mapInfoList.getName()));
            }
            mapInfoList = mapInfoList.getNext();
        }
        sCrashLogSender.addToFile("\n");
    }

    /**
     * Java-only dump used when no native crash info is available; it synchronizes on the class
     * like sendCrashDump, so the two never write to the shared logger at the same time.
     */
    public static synchronized void sendReducedCrashDump(Throwable crashThrowable) {
        boolean logFileCreated = false;
        try {
            sCrashLogSender = new FileCATMultipartLogger(filesDir);
            logFileCreated = true;
        } catch (IOException e) {}
        if (logFileCreated) {
            // Asks the native side to rebuild its map list before it is written; without a native
            // handler this does nothing, and the library section keeps only its heading.
            CrashHandler$NativeCrashHandler.regenerateMapInfoList();
            try {
                sendCrashLogFileHeader();
                sendMapsInfoList();
                sendExtraInfo();
                sendCrashException(crashThrowable);
            } catch (IOException e) {
            } finally {
                try {
                    sCrashLogSender.finish();
                    sCrashLogSender.getResponse();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void sendThreadInfo(AndroidCrashInfo crashInfo) throws IOException {
        StringBuilder sb = new StringBuilder();
        Object[] objArr = new Object[1];
        objArr[0] = Long.valueOf(crashInfo.getTid());
        sb.append(formatString("[Thread: %d]\n", objArr));
        sb.append("[[Java info]]\n");
        for (AndroidJavaThreadInfo java_header = crashInfo.getJava_header(); java_header != null; java_header = java_header.getNext()) {
            sb.append(java_header.getInfo() != null ? java_header.getInfo() : "");
        }
        sCrashLogSender.addToFile(sb.toString());
    }

    private static void sendThreadInfo(Thread thread, Throwable throwable) throws IOException {
        StringBuilder sb = new StringBuilder();
        Object[] objArr = new Object[1];
        objArr[0] = Long.valueOf(thread.getId());
        sb.append(formatString("[Thread: %d]\n", objArr));
        sb.append("[[Java info]]\n");
        sb.append(formatString("\"%s\" prio=%d %s\n", thread.getName(), Integer.valueOf(thread.getPriority()), thread.getState().toString()));
        if (thread.getThreadGroup() != null) {
            sb.append(formatString("group=\"%s\"\n", thread.getThreadGroup().getName()));
        }
        sb.append("[[Stack trace]]\n");
        String exceptionToString = exceptionToString(throwable);
        // For threads other than the caller, the throwable only carries frames, so the text up to
        // the first newline (its header) is dropped; the caller's exception keeps its full text,
        // including message and causes.
        if (thread.getId() != Thread.currentThread().getId()) {
            sb.append(exceptionToString.substring(exceptionToString.indexOf('\n') + 1));
        } else {
            sb.append(exceptionToString);
        }
        sb.append("\n");
        sCrashLogSender.addToFile(sb.toString());
    }

    private static void sendThreadRegisters(AndroidCrashInfo crashInfo) throws IOException {
        AndroidLogMessage logMessage;
        StringBuilder sb = new StringBuilder();
        sb.append("[[Registers]]\n");
        AndroidCrashContext crash_context = crashInfo.getCrash_context();
        // Registers are written only when both the crash context and its log message exist;
        // otherwise the block has just its heading.
        if (!(crash_context == null || (logMessage = crash_context.GetLogMessage()) == null)) {
            sb.append(logMessage.getMessage());
            // The message is deleted right after its text is appended, so it must not be used past
            // this line.
            logMessage.delete();
        }
        sCrashLogSender.addToFile(sb.toString());
    }
}
