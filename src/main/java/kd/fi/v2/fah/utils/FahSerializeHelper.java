/*
 * Turns values into fastjson text and back through static methods; a shared instance offers the
 * same two conversions as instance methods that simply delegate to them.
 */
package kd.fi.v2.fah.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON text of values kept in caches and parameters, and back.
 */
public class FahSerializeHelper {
    public static String toJsonString(Object value) {
        return value == null ? null : JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        // Null or empty text gives null rather than a parse error.
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, type);
    }

    public static <T> java.util.List<T> fromJsonArrayString(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            // Empty input gives a new empty mutable list, so callers can loop or add without
            // checking for null.
            return new java.util.ArrayList<>();
        }
        return JSON.parseArray(json, type);
    }

    private static final FahSerializeHelper INSTANCE = new FahSerializeHelper();

    public static FahSerializeHelper getInstance() {
        return INSTANCE;
    }

    public String toJSONString(Object value) {
        return toJsonString(value);
    }

    public <T> T parse(String json, Class<T> type) {
        return fromJsonString(json, type);
    }
}
