package kd.fi.v2.fah.constant.enums;

/**
 * The properties a field of an external data model may carry, by the number they are stored
 * under and the name the property page shows.
 */
public enum FieldPropEnum {
    MAXLENGTH("maxLength", "字段长度"),
    SCALE("scale", "字段精度"),
    DATEFORMAT("dateFormat", "日期格式"),
    DISPLAY("displayProp", "显示属性"),
    DEFVALUE("defValue", "默认值"),
    DEFVALUEDESIGN("defValueDesign", "默认值"),
    FIELDDESCRIPTION("fieldDescription", "字段描述");

    private final String number;
    private final String name;

    FieldPropEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The property stored under the number; null when none is. */
    public static FieldPropEnum getEnumByNumber(String number) {
        for (FieldPropEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
