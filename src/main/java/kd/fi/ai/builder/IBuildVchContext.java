/*
 * Holds the shared state of one generation run, which each ISingleTaskContext reaches through
 * getBuildVchContext. The logger, the reporter and the book map are supplied from outside through
 * the setters.
 */
package kd.fi.ai.builder;

import java.util.Map;

import kd.fi.ai.mservice.builder.logger.BuildVchLogger;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;

/**
 * 一次凭证生成的上下文：日志、生成报告、参与的账簿，及生成过程中读过的基础资料
 */
public interface IBuildVchContext {
    BuildVchLogger getLogger();

    void setLogger(BuildVchLogger logger);

    BuildVchReporter getReporter();

    void setReporter(BuildVchReporter reporter);

    Map<Long, AcctBookInfo> getBooks();

    void setBooks(Map<Long, AcctBookInfo> books);

    /** 基础资料缓存，按“实体#主键”存放 */
    Map<String, Object> getBaseDataCache();
}
