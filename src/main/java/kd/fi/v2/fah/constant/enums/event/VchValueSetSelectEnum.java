/*
 * Lists the value rules a voucher field can use when vouchers are merged, each with a stored code,
 * a display name and a type group. getEnum finds one rule by its code, and getEnumByType gives the
 * rules of one group in declaration order, ready to be offered as choices.
 */
package kd.fi.v2.fah.constant.enums.event;

import java.util.ArrayList;
import java.util.List;

/**
 * The value rules offered for a voucher field, grouped by type: "1" for dates, "2" for the
 * attachment count, "3" for any field.
 */
public enum VchValueSetSelectEnum {
    MAX_DATE("maxdate", "最大日期", "1"),
    MIN_DATE("mindate", "最小日期", "1"),
    SUM_ATTACHMENT("sumattachment", "合计", "2"),
    MAX_ATTACHMENT("maxattachment", "最大值", "2"),
    FIRST_VALUE("firstvalue", "取第一行", "3"),
    LAST_VALUE("lastvalue", "取最后一行", "3");

    private final String code;
    private final String name;
    private final String type;

    VchValueSetSelectEnum(String code, String name, String type) {
        this.code = code;
        this.name = name;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares the code with each rule in turn; an unknown or null code gives null.
     */
    public static VchValueSetSelectEnum getEnum(String code) {
        for (VchValueSetSelectEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns a new list each time, empty for an unknown type; e.g. "1" gives MAX_DATE then
     * MIN_DATE.
     */
    public static List<VchValueSetSelectEnum> getEnumByType(String type) {
        List<VchValueSetSelectEnum> out = new ArrayList<>();
        for (VchValueSetSelectEnum e : values()) {
            if (e.type.equals(type)) {
                out.add(e);
            }
        }
        return out;
    }
}
