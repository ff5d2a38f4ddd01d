package kd.fi.v2.fah.constant.enums;

/**
 * Values the system presets for a field instead of reading them from the bill.
 */
public enum PresetSysFieldEnum {
    /** The user who runs the voucher generation. */
    LOCAL_SYS_OPERATOR("localsysoperator", "当前操作人");

    private final String code;
    private final String desc;

    PresetSysFieldEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /** The value of the code; null for an unknown code. */
    public static PresetSysFieldEnum parseByCode(String code) {
        for (PresetSysFieldEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
