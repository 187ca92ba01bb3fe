package com.opera.max.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** True when both are null or both hold the same text. */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String emptyToNull(String s) {
        return isEmpty(s) ? null : s;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Splits text whose fields each end with the separator; text after the last separator is a
     * last field when not empty. Empty fields are kept only when keepEmpty is true.
     */
    public static List split(String s, char separator, boolean keepEmpty) {
        // s must not be null.
        List fields = new ArrayList();
        int start = 0;
        // "a,,b" gives [a, b], or [a, "", b] with keepEmpty. "a," gives [a].
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == separator) {
                String field = s.substring(start, i);
                if (keepEmpty || field.length() > 0) {
                    fields.add(field);
                }
                start = i + 1;
            }
        }
        // Trailing text becomes a field only when it is non-empty, even with keepEmpty.
        if (start < s.length()) {
            fields.add(s.substring(start));
        }
        return fields;
    }

    /** The text to show for a value that may be missing: null shows as "". */
    public static CharSequence toDisplayText(String s) {
        return nullToEmpty(s);
    }
}
