/*
 * A plain bean for the book used by a generation run. ISingleTaskContext carries one instance per
 * task, and IBuildVchContext keeps them in a map keyed by Long.
 */
package kd.fi.ai.builder;

import java.util.Date;

/**
 * 一次凭证生成所用的账簿：核算组织、账簿类型、科目表、期间类型、生成类型及单据的起始日期
 */
public class AcctBookInfo {
    private long acctOrgId;
    /**
     * Unlike the other ids, this is a boxed Long and may be null; unboxing it into a long without
     * a check throws NullPointerException.
     */
    private Long bookTypeId;
    private long accountTableId;
    private long periodTypeId;
    /**
     * Holds one of the four BuildVoucherType values, and stays null until it is set.
     */
    private BuildVoucherType buildVoucherType;
    /**
     * The getter returns the stored Date object itself, so a caller that mutates it changes this
     * book's value as well.
     */
    private Date selectDateStart;

    public long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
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

    public BuildVoucherType getBuildVoucherType() {
        return buildVoucherType;
    }

    public void setBuildVoucherType(BuildVoucherType buildVoucherType) {
        this.buildVoucherType = buildVoucherType;
    }

    public Date getSelectDateStart() {
        return selectDateStart;
    }

    public void setSelectDateStart(Date selectDateStart) {
        this.selectDateStart = selectDateStart;
    }
}
