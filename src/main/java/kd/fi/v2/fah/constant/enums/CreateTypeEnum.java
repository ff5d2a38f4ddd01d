package kd.fi.v2.fah.constant.enums;

/**
 * How a field of an external data model came to be, as its "createtype" column holds it: preset by
 * the system or added by the user.
 */
public enum CreateTypeEnum {
    SYSTEM("0", "系统预置"),
    CUSTOM("1", "自定义");

    private final String name;
    private final String desc;

    CreateTypeEnum(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    /** The stored value. */
    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }
}
