/*
 * Holds one fixed data item of an accounting dimension: its id, number, name and the condition for
 * using it. VchTplAgrss keeps several of these as alternatives.
 */
package kd.fi.ai;

/**
 * 核算维度取固定资料时的一项资料：资料 id、编码、名称及其适用条件
 */
public class VchTplAgrs {
    /**
     * Unlike the long ids in the sibling classes, this id is a String and is null when unset.
     */
    private String asstid;
    private String asstNumber;
    private String asstName;
    /**
     * Starts as an empty expression, so getFilterSet() is non-null unless a caller sets null.
     */
    private VchTplExpression filterSet = new VchTplExpression();

    public String getAsstid() {
        return asstid;
    }

    public void setAsstid(String asstid) {
        this.asstid = asstid;
    }

    public String getAsstNumber() {
        return asstNumber;
    }

    public void setAsstNumber(String asstNumber) {
        this.asstNumber = asstNumber;
    }

    public String getAsstName() {
        return asstName;
    }

    public void setAsstName(String asstName) {
        this.asstName = asstName;
    }

    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }
}
