package kd.fi.ai.enums;

/**
 * When a template's vouchers are built: at once when the bill is audited ("1"), or afterwards by
 * the generating task ("2").
 */
public enum BuildVchGenType {
    NOW("1"),
    AFTER("2");

    private final String value;

    BuildVchGenType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
