package kd.fi.v2.fah.constant.enums.event;

/**
 * How a voucher field of a merged voucher gets its value: a fixed value, a rule of its own field
 * (latest date, sum of attachments...) or a rule common to all fields.
 */
public enum VchValueSetTypeEnum {
    CONSTANT("1", "固定值"),
    CUSTOM("2", "自定义"),
    COMMON("3", "通用");

    private final String code;
    private final String name;

    VchValueSetTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static VchValueSetTypeEnum getEnum(String code) {
        for (VchValueSetTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
