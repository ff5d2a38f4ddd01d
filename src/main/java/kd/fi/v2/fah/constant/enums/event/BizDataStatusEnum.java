package kd.fi.v2.fah.constant.enums.event;

/**
 * Status of an event's business dimension data (bizdatastatus): read successfully or failed.
 */
public enum BizDataStatusEnum {
    SUCCESS("2"),
    FAIL("3");

    private final String code;

    BizDataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
