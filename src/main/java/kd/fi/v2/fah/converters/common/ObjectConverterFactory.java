package kd.fi.v2.fah.converters.common;

/**
 * Converts loosely typed values (page cache text, custom parameters, row values) to the type
 * asked for. A null or empty value gives null, or the default when one is given.
 */
public class ObjectConverterFactory {

    public static Long getLong(Object value) {
        return getLong(value, null);
    }

    public static Long getLong(Object value, Long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return defaultValue;
        }
        return new java.math.BigDecimal(text).longValue();
    }

    /** The first character of the value's text, e.g. '1' for the byte 1. */
    public static Character getCharacter(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Character) {
            return (Character) value;
        }
        String text = value.toString();
        return text.isEmpty() ? null : text.charAt(0);
    }

    public static Integer getInteger(Object value) {
        Long v = getLong(value);
        return v == null ? null : v.intValue();
    }

    public static Integer getInteger(Object value, Integer defaultValue) {
        Long v = getLong(value);
        return v == null ? defaultValue : Integer.valueOf(v.intValue());
    }

    /** True for true, "true" and 1; null for null or empty. */
    public static Boolean getBoolean(Object value) {
        return getBoolean(value, null);
    }

    /** True for true, "true" and 1; the default for null or empty. */
    public static Boolean getBoolean(Object value, Boolean defaultValue) {
        if (value == null || value.toString().trim().isEmpty()) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    public static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    /** The data types a text condition's values are converted to. */
    public enum CommonDataTypeEnums {
        BigDecimal
    }

    public static Byte getByte(Object value) {
        Long v = getLong(value);
        return v == null ? null : v.byteValue();
    }
}
