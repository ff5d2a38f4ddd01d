/*
 * Decides whether a loosely typed value counts as empty by testing its runtime kind in turn.
 */
package kd.fi.v2.fah.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Checks on loosely typed values.
 */
public class ICommonDataValueUtil {
    /** Null, an empty text, collection, map or array. */
    public static boolean isEmptyObject(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Reflection covers arrays of objects and of primitives alike: new int[0] is empty, new
        // int[]{0} is not.
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        // Any other kind, such as a number or the blank text " ", counts as not empty.
        return false;
    }
}
