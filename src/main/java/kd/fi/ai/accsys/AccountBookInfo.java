/*
 * A plain bean for one book row, filled by AccSysUtil.getBookFromAccSys from the id, org,
 * bookstype, accounttable and periodtype columns of its query.
 */
package kd.fi.ai.accsys;

/**
 * 核算体系中组织的账簿（gl_accountbook）
 */
public class AccountBookInfo {
    /**
     * Every id is a primitive long, so a field that was never set reads as 0 rather than null.
     */
    private long id;
    private long orgId;
    private long bookTypeId;
    private long accountTableId;
    private long periodTypeId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }
}
