/*
 * Writes a crash log straight into a file as a multipart/form-data body, one form part per addFile
 * or addParameter call. The random boundary goes into the file name after '#', so the sender can
 * recover it. A file part stays open after addFile so addToFile can append to it. finishFile
 * closes that part with CRLF before the next part, and finish writes the closing boundary and
 * closes the writer.
 */
package com.opera.max.crashhandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.UUID;

/**
 * Writes one crash log as a multipart/form-data body into a file named
 * "crash-<time>#<boundary>.log"; CrashSenderService later posts the file with that boundary.
 */
public class FileCATMultipartLogger implements CrashHandler$CrashLogger {
    private final String boundary;
    private final Writer writer;
    private boolean fileOpen;

    public FileCATMultipartLogger(File dir) throws IOException {
        // A UUID without its dashes gives 32 hex characters.
        boundary = UUID.randomUUID().toString().replace("-", "");
        File file = new File(dir, "crash-" + System.currentTimeMillis() + "#" + boundary + ".log");
        writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    }

    @Override
    public void addFile(String filename, String content) throws IOException {
        finishFile();
        writer.write("--" + boundary + "\r\n");
        writer.write("Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n");
        writer.write("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
        writer.write(content);
        fileOpen = true;
    }

    @Override
    public void addParameter(String name, String value) throws IOException {
        finishFile();
        writer.write("--" + boundary + "\r\n");
        writer.write("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        writer.write(value + "\r\n");
    }

    @Override
    public void addToFile(String content) throws IOException {
        writer.write(content);
    }

    @Override
    public void finish() throws IOException {
        finishFile();
        // For example, addFile("a", "x"), addToFile("y") and finish() end the body with
        // "xy\r\n--B--\r\n", where B is the boundary.
        writer.write("--" + boundary + "--\r\n");
        writer.close();
    }

    @Override
    public void finishFile() {
        if (fileOpen) {
            // The flag is cleared before writing, so a failed write is not repeated by a later
            // call.
            fileOpen = false;
            try {
                writer.write("\r\n");
            } catch (IOException e) {
            }
        }
    }

    @Override
    public String getResponse() {
        // The log only goes to a file here; no server answers.
        return null;
    }
}
