/*
 * Contract for a crash log writer: CrashHandler starts a file with addFile, appends sections with
 * addToFile, then calls finish and reads getResponse.
 */
package com.opera.max.crashhandler;

import java.io.IOException;

public interface CrashHandler$CrashLogger {
    void addFile(String filename, String content) throws IOException;

    void addParameter(String name, String value) throws IOException;

    void addToFile(String content) throws IOException;

    void finish() throws IOException;

    void finishFile();

    String getResponse();
}
