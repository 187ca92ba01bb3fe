package com.opera.max.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class IoUtils {
    private IoUtils() {
    }

    /** Closes the stream if not null, ignoring an IOException. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close errors are dropped, since callers use this in cleanup where they cannot
                // act on them.
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
