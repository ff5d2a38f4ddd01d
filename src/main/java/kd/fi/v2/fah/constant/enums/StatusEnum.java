package kd.fi.v2.fah.constant.enums;

/**
 * Publishing status of a versioned model, as stored in its status field.
 */
public enum StatusEnum {
    UNPUBLISHED("0"),
    PUBLISHED("1");

    private final String code;

    StatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
