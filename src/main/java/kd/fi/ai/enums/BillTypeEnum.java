package kd.fi.ai.enums;

/**
 * Whether a source of accounting data is a bill of the platform or an external data model (event),
 * as stored in the bill-or-event field.
 */
public enum BillTypeEnum {
    BILL("0"),
    EVENT("1");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
