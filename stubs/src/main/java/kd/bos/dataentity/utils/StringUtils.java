// Stand-in for the host platform (kd.bos): string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static final String EMPTY = "";

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String join(Object[] items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; items != null && i < items.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** Splits on any of the separator characters, dropping empty parts. */
    public static String[] split(String s, String separatorChars) {
        if (s == null) {
            return null;
        }
        java.util.List<String> out = new java.util.ArrayList<>();
        java.util.StringTokenizer t = new java.util.StringTokenizer(s, separatorChars);
        while (t.hasMoreTokens()) {
            out.add(t.nextToken());
        }
        return out.toArray(new String[0]);
    }
}
