/*
 * Carries what one build task needs: the metadata of the source bill type, the source bill, the
 * book it is built for, and a link back to the run-wide context through which the task reaches the
 * logger, reporter, books and cache. All four fields start null and are filled only by the
 * setters.
 */
package kd.fi.ai.mservice.builder.context;

import kd.bos.entity.MainEntityType;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;

public class SingleTaskContext implements ISingleTaskContext {
    private MainEntityType srcEntityType;
    /**
     * The task keeps a reference, so changes made through it are seen by every holder of the same
     * context.
     */
    private IBuildVchContext buildVchContext;
    private SourceBillInfo sourceBill;
    private AcctBookInfo bookInfo;

    @Override
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }

    @Override
    public IBuildVchContext getBuildVchContext() {
        return buildVchContext;
    }

    @Override
    public void setBuildVchContext(IBuildVchContext buildVchContext) {
        this.buildVchContext = buildVchContext;
    }

    @Override
    public SourceBillInfo getSourceBill() {
        return sourceBill;
    }

    @Override
    public void setSourceBill(SourceBillInfo sourceBill) {
        this.sourceBill = sourceBill;
    }

    @Override
    public AcctBookInfo getBookInfo() {
        return bookInfo;
    }

    @Override
    public void setBookInfo(AcctBookInfo bookInfo) {
        this.bookInfo = bookInfo;
    }
}
