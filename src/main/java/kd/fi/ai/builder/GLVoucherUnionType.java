package kd.fi.ai.builder;

/**
 * How the bills of a source bill type are gathered into general ledger vouchers: one voucher per
 * bill, all bills into one voucher, bills with the same values of the union fields into one
 * voucher, or entries merged across bills.
 */
public enum GLVoucherUnionType {
    Single(0),
    UnionAll(1),
    UnionByFields(2),
    UnionSpanBill(3);

    private final int value;

    GLVoucherUnionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
