/*
 * Ties one task's source entity type, source bill and book to the run-wide IBuildVchContext, so
 * that all tasks of a run share its logger, reporter and cache.
 */
package kd.fi.ai.builder;

import kd.bos.entity.MainEntityType;

/**
 * 一个账簿、一种来源单据的凭证生成任务的上下文
 */
public interface ISingleTaskContext {
    MainEntityType getSrcEntityType();

    void setSrcEntityType(MainEntityType srcEntityType);

    IBuildVchContext getBuildVchContext();

    void setBuildVchContext(IBuildVchContext buildVchContext);

    SourceBillInfo getSourceBill();

    void setSourceBill(SourceBillInfo sourceBill);

    AcctBookInfo getBookInfo();

    void setBookInfo(AcctBookInfo bookInfo);
}
