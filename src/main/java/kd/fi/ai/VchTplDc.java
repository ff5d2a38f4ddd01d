/*
 * Holds one debit/credit choice of an entry: its direction code, its display name and the
 * condition for using it.
 */
package kd.fi.ai;

/**
 * 凭证模板分录的一个借贷方向：方向（1 借，-1 贷）、名称及适用条件
 */
public class VchTplDc {
    /**
     * The direction is stored as text, so comparisons must use the strings "1" and "-1", not
     * numbers.
     */
    private String dc;
    private String dcName;
    /**
     * Starts as an empty expression rather than null.
     */
    private VchTplExpression filterSet = new VchTplExpression();

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getDcName() {
        return dcName;
    }

    public void setDcName(String dcName) {
        this.dcName = dcName;
    }

    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }
}
