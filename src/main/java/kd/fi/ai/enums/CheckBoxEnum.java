package kd.fi.ai.enums;

/**
 * Stored values of a check box field.
 */
public enum CheckBoxEnum {
    TRUE("1"),
    FALSE("0");

    private final String value;

    CheckBoxEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
