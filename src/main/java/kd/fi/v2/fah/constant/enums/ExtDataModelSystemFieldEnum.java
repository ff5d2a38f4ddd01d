package kd.fi.v2.fah.constant.enums;

/**
 * The fields every external data model has in its system group, with the name shown for each.
 */
public enum ExtDataModelSystemFieldEnum {
    BILLNO("billno", "单据编号", DataValueTypeEnum.String),
    BIZDATE("bizdate", "业务日期", DataValueTypeEnum.Date),
    DESCRIPTION("description", "摘要", DataValueTypeEnum.String);

    private final String number;
    private final String name;
    private final DataValueTypeEnum dataType;

    ExtDataModelSystemFieldEnum(String number, String name, DataValueTypeEnum dataType) {
        this.number = number;
        this.name = name;
        this.dataType = dataType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public DataValueTypeEnum getDataType() {
        return dataType;
    }

    /** The shown name of the system field with this number; null when it is no system field. */
    public static String getNameByNumber(String number) {
        for (ExtDataModelSystemFieldEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e.name;
            }
        }
        return null;
    }
}
