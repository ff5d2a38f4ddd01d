package kd.fi.v2.fah.constant.enums;

/**
 * The kinds of field groups of an external data model. A group's long number starts with the key
 * of its kind: "head", "entry|goods" (an entry of the model), "system", else a custom group.
 */
public enum DefaultDataFieldGroupEnum {
    SYSTEM("system", "0", "系统字段"),
    HEAD("head", "1", "数据头"),
    ENTRY("entry", "2", "数据分录"),
    CUSTOM("custom", "3", "自定义");

    private final String key;
    private final String code;
    private final String value;

    DefaultDataFieldGroupEnum(String key, String code, String value) {
        this.key = key;
        this.code = code;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The group type as the "grouptype" column of fah_ext_model_fldgrp holds it. */
    public String getCode() {
        return code;
    }

    /** The name a root group of this kind shows. */
    public String getValue() {
        return value;
    }

    /** The kind of the group with this long number, by its first word; CUSTOM when none fits. */
    public static DefaultDataFieldGroupEnum getEnumByNumber(String longNumber) {
        if (longNumber != null) {
            int bar = longNumber.indexOf('|');
            String head = bar < 0 ? longNumber : longNumber.substring(0, bar);
            for (DefaultDataFieldGroupEnum e : values()) {
                if (e.key.equals(head)) {
                    return e;
                }
            }
        }
        return CUSTOM;
    }
}
