/*
 * One row of a formula set: fieldExp gives the value, filterSet the condition under which the row
 * applies, and pkValue stores the row's key.
 */
package kd.fi.ai;

/**
 * 公式集的一行：取值公式及其适用条件
 */
public class VchFormulaFilterSetRow {
    private long pkValue;
    private VchTplExpression fieldExp = new VchTplExpression();
    /**
     * Both expressions start as empty objects, so a new row has no condition; a setter can still
     * store null, and the readers in VchExpireDate and VchFormulaFilterset check for that.
     */
    private VchTplExpression filterSet = new VchTplExpression();

    public long getPkValue() {
        return pkValue;
    }

    public void setPkValue(long pkValue) {
        this.pkValue = pkValue;
    }

    public VchTplExpression getFieldExp() {
        return fieldExp;
    }

    public void setFieldExp(VchTplExpression fieldExp) {
        this.fieldExp = fieldExp;
    }

    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }
}
