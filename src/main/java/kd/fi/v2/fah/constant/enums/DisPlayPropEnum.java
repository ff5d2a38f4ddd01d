package kd.fi.v2.fah.constant.enums;

/**
 * What a base data field of an external data model shows: its name, its number, or both. The
 * number is what a field's display property stores (and what the base data field's display
 * property takes), the name what the property page shows.
 */
public enum DisPlayPropEnum {
    NAME("name", "名称"),
    NUMBER("number", "编码"),
    NUMBERANDNAME("number,name", "编码+名称");

    private final String number;
    private final String name;

    DisPlayPropEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public static DisPlayPropEnum getEnumByNumber(String number) {
        for (DisPlayPropEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    public static DisPlayPropEnum getEnumByName(String name) {
        for (DisPlayPropEnum e : values()) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }

    /** The name shown for a stored number; null when the number is unknown. */
    public static String getNameByNumber(String number) {
        DisPlayPropEnum e = getEnumByNumber(number);
        return e == null ? null : e.name;
    }
}
