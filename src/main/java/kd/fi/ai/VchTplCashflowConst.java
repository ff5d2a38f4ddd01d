/*
 * Holds one fixed cash flow item that applies under a condition: its id, name and number, plus the
 * expression that decides when it is used. VchTplCashflow keeps these in its list of fixed items.
 */
package kd.fi.ai;

/**
 * 现金流量的一个固定项目及其适用条件
 */
public class VchTplCashflowConst {
    /**
     * A primitive long that reads as 0 when unset. The name and number are plain strings that this
     * class never checks against the id.
     */
    private long cashflowConstId;
    private String cashflowConstName;
    private String cashflowConstNumber;
    /**
     * Starts as an empty expression, so every item has a non-null condition unless one is set to
     * null.
     */
    private VchTplExpression filterSet = new VchTplExpression();

    public long getCashflowConstId() {
        return cashflowConstId;
    }

    public void setCashflowConstId(long cashflowConstId) {
        this.cashflowConstId = cashflowConstId;
    }

    public String getCashflowConstName() {
        return cashflowConstName;
    }

    public void setCashflowConstName(String cashflowConstName) {
        this.cashflowConstName = cashflowConstName;
    }

    public String getCashflowConstNumber() {
        return cashflowConstNumber;
    }

    public void setCashflowConstNumber(String cashflowConstNumber) {
        this.cashflowConstNumber = cashflowConstNumber;
    }

    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }
}
