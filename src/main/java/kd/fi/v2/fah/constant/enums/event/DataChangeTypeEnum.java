package kd.fi.v2.fah.constant.enums.event;

/**
 * How a row of temporary data changes the stored rows when it is merged: added, updated or
 * deleted.
 */
public enum DataChangeTypeEnum {
    ADD("1"),
    UPDATE("2"),
    DELETE("3");

    private final String code;

    DataChangeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
