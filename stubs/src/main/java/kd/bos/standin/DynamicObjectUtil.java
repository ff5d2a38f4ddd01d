// Stand-in for the host platform (kd.bos): value conversions shared by the host stand-in.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class DynamicObjectUtil {
    private DynamicObjectUtil() {
    }

    public static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return Long.parseLong(v.toString().trim());
    }

    /** A value reduced to what a filter compares: a number, a date's time, a row's id, or text. */
    public static Object comparable(Object v) {
        if (v instanceof DynamicObject) {
            return comparable(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            return new BigDecimal(((Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v == null ? null : v.toString();
    }
}
