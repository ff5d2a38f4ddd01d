/*
 * Maps the stored debit/credit direction code to its constant and gives each direction a localized
 * label; parseByValue looks a code up by exact string match.
 */
package kd.fi.ai.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 借贷方向：1 借方，-1 贷方
 */
public enum DebitCreditEnum {
    DEBIT("1", "借"),
    CREDIT("-1", "贷");

    private final String value;
    private final String name;

    DebitCreditEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        // The resource key comes from the ordinal, so DEBIT reads DebitCreditEnum_0 and CREDIT
        // reads DebitCreditEnum_1; reordering the constants swaps their texts.
        return ResManager.loadKDString(name, "DebitCreditEnum_" + ordinal(), "fi-ai-common");
    }

    public static DebitCreditEnum parseByValue(String value) {
        for (DebitCreditEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        // Any other code, null included, throws instead of returning null.
        throw new IllegalArgumentException("unknown debit/credit direction: " + value);
    }
}
