/*
 * Null-tolerant string helpers for emptiness and blankness tests, joining, equality and
 * single-character splitting. Null input gives true, null or an empty array instead of an
 * exception. The not-forms and the Collection join delegate to their counterparts.
 */
package kd.fi.v2.fah.utils;

import java.util.Collection;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** Whether the value is null or its text is empty. */
    public static boolean isEmpty(Object value) {
        // Judges by toString, so a value whose text is empty counts as empty just like null; an
        // empty StringBuilder is empty.
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        // Whitespace is judged by Character.isWhitespace, so " \t" is blank; an empty sequence is
        // blank too, since the loop never runs.
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static String join(Object[] values, String separator) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // A null element adds nothing but still gets its separators: {a, null, b} with ","
            // gives "a,,b".
            if (values[i] != null) {
                sb.append(values[i]);
            }
        }
        return sb.toString();
    }

    public static String join(Collection<?> values, String separator) {
        return values == null ? null : join(values.toArray(), separator);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Splits at each separator; with trimAndSkipEmpty the parts are trimmed and empty ones left out. */
    public static String[] fastSplitEX(String text, char separator, boolean trimAndSkipEmpty) {
        if (text == null) {
            return new String[0];
        }
        java.util.List<String> parts = new java.util.ArrayList<>();
        int start = 0;
        // The loop runs one step past the end so the last part is emitted: "a,,b" with ',' gives
        // [a, "", b], or [a, b] when trimAndSkipEmpty is set.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                String part = text.substring(start, i);
                if (trimAndSkipEmpty) {
                    part = part.trim();
                }
                if (!trimAndSkipEmpty || !part.isEmpty()) {
                    parts.add(part);
                }
                // The next part starts just after the separator, so a trailing separator yields an
                // empty last part, which is kept unless trimAndSkipEmpty is set.
                start = i + 1;
            }
        }
        return parts.toArray(new String[0]);
    }

    /** The word before the first separator (header) or after the last (tail); the whole text without one. */
    public static String getHeaderOrTailWord(String text, char separator, boolean header) {
        if (text == null) {
            return null;
        }
        int i = header ? text.indexOf(separator) : text.lastIndexOf(separator);
        if (i < 0) {
            return text;
        }
        // For "a.b.c" with '.', header gives "a" and tail gives "c".
        return header ? text.substring(0, i) : text.substring(i + 1);
    }
}
