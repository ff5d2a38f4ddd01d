/*
 * Holds the parts of an account record that voucher generation reads: id, number, long number,
 * owning org, account table, whether it is a leaf account, and the flex fields of its dimensions.
 * A new instance has id 0, so it counts as not found until setId gives it a real id.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 会计科目（bd_accountview）在凭证生成中用到的信息。id 为 0 表示没有找到科目。
 */
public class AccountView {
    private long id;
    private String number;
    private String longNumber;
    private long orgid;
    private long acctTableId;
    private boolean isleft;
    /**
     * Starts as an empty list, so an account with no dimensions loops zero times instead of
     * failing on null.
     */
    private List<String> asstactitemFlexFields = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public long getOrgid() {
        return orgid;
    }

    public void setOrgid(long orgid) {
        this.orgid = orgid;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(long acctTableId) {
        this.acctTableId = acctTableId;
    }

    /** 是否明细科目 */
    public boolean isIsleft() {
        return isleft;
    }

    public void setIsleft(boolean isleft) {
        this.isleft = isleft;
    }

    /** 科目所挂核算维度的弹性域字段，按科目核算维度分录的顺序 */
    public List<String> getAsstactitemFlexFields() {
        return asstactitemFlexFields;
    }

    public void setAsstactitemFlexFields(List<String> asstactitemFlexFields) {
        // Keeps the caller's list object, so later changes to that list show through the getter,
        // and a null argument is stored as null.
        this.asstactitemFlexFields = asstactitemFlexFields;
    }
}
