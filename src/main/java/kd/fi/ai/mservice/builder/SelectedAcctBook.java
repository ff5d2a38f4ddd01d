/*
 * Mutable bean with no logic. Its defaults are the BizAndGLVoucher build type, a false cover flag,
 * zero ids and an empty, modifiable list of source bill selections.
 */
package kd.fi.ai.mservice.builder;

import java.util.ArrayList;
import java.util.List;

import kd.fi.ai.builder.BuildVoucherType;

/**
 * An account book chosen for voucher generation: the business unit, the book and the period the
 * vouchers go into, and the source bills to build from.
 */
public class SelectedAcctBook {
    private long bizOrgId;
    private long bookId;
    private long periodId;
    private boolean coverGLVoucher;
    /**
     * Default used when the caller sets no build type.
     */
    private BuildVoucherType buildVoucherType = BuildVoucherType.BizAndGLVoucher;
    /**
     * Callers may add to the returned list directly, since the getter hands out this list itself.
     */
    private List<SelectedSourceBill> selectedSourceBills = new ArrayList<>();

    public long getBizOrgId() {
        return bizOrgId;
    }

    public void setBizOrgId(long bizOrgId) {
        this.bizOrgId = bizOrgId;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public boolean isCoverGLVoucher() {
        return coverGLVoucher;
    }

    public void setCoverGLVoucher(boolean coverGLVoucher) {
        this.coverGLVoucher = coverGLVoucher;
    }

    public List<SelectedSourceBill> getSelectedSourceBills() {
        return selectedSourceBills;
    }

    /**
     * Stores the given list itself, without copying, and accepts null, after which the getter
     * returns null.
     */
    public void setSelectedSourceBills(List<SelectedSourceBill> selectedSourceBills) {
        this.selectedSourceBills = selectedSourceBills;
    }

    public BuildVoucherType getBuildVoucherType() {
        return buildVoucherType;
    }

    public void setBuildVoucherType(BuildVoucherType buildVoucherType) {
        this.buildVoucherType = buildVoucherType;
    }
}
