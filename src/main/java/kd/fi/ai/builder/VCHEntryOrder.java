package kd.fi.ai.builder;

/**
 * The order of a built voucher's entries: debit entries first, the template's order, or the order
 * of the source bills.
 */
public enum VCHEntryOrder {
    FirstDebit(1),
    TemplateOrder(2),
    OriginalOrder(3);

    private final int value;

    VCHEntryOrder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
