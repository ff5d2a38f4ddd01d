package kd.fi.v2.fah.migration.common;

import java.util.List;

/**
 * Keeps the log of a migration run: its lines, each {LogLevelEnum, TaskStatusEnum, message}.
 */
public interface IDataMigrationLogHandler {
    void saveLog(DataMigrationContext context, List<Object[]> lines);
}
