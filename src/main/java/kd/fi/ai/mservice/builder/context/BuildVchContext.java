/*
 * Holds the state shared by one voucher generation run: the logger, the reporter, the books keyed
 * by a long and a base data cache. The cache map is final and has no setter, so every holder of
 * this context reads and writes the same map, while the books map can be replaced whole.
 */
package kd.fi.ai.mservice.builder.context;

import java.util.HashMap;
import java.util.Map;

import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.mservice.builder.logger.BuildVchLogger;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;

public class BuildVchContext implements IBuildVchContext {
    private BuildVchLogger logger;
    private BuildVchReporter reporter;
    /**
     * Starts empty; setBooks stores the given map without copying it.
     */
    private Map<Long, AcctBookInfo> books = new HashMap<>();
    /**
     * Keyed by text with untyped values, so callers cast what they read back.
     */
    private final Map<String, Object> baseDataCache = new HashMap<>();

    @Override
    public BuildVchLogger getLogger() {
        return logger;
    }

    @Override
    public void setLogger(BuildVchLogger logger) {
        this.logger = logger;
    }

    @Override
    public BuildVchReporter getReporter() {
        return reporter;
    }

    @Override
    public void setReporter(BuildVchReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public Map<Long, AcctBookInfo> getBooks() {
        return books;
    }

    @Override
    public void setBooks(Map<Long, AcctBookInfo> books) {
        this.books = books;
    }

    @Override
    public Map<String, Object> getBaseDataCache() {
        return baseDataCache;
    }
}
