package kd.fi.v2.fah.constant.enums;

/**
 * The kinds of field groups of an external data model. A group's long number starts with the key
 * of its kind: "head", "entry|goods" (an entry of the model), "system", else a custom group.
 */
public enum DefaultDataFieldGroupEnum {
    SYSTEM("system"),
    HEAD("head"),
    ENTRY("entry"),
    CUSTOM("custom");

    private final String key;

    DefaultDataFieldGroupEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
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
