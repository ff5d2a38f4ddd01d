package kd.fi.v2.fah.constant.enums;

/**
 * Publishing status of a versioned model, as stored in its status field (fstatus; the given SQL
 * counts published models as 'C').
 */
public enum StatusEnum {
    UNPUBLISHED("A"),
    PUBLISHED("C");

    private final String code;

    StatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
