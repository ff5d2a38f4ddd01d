package kd.fi.v2.fah.migration.datamodels;

import java.util.List;

import kd.fi.v2.fah.dao.log.BgTaskLogDao;
import kd.fi.v2.fah.migration.common.DataMigrationContext;
import kd.fi.v2.fah.migration.common.IDataMigrationLogHandler;

/**
 * Writes the log of a migration of data models to the background task log, under the run's id.
 */
public class DataModelMigrationLogHandler implements IDataMigrationLogHandler {
    @Override
    public void saveLog(DataMigrationContext context, List<Object[]> lines) {
        BgTaskLogDao.saveTaskLog(context.getTaskId(), context.getTaskType(), context.getTaskStatus(), lines);
    }
}
