package kd.fi.v2.fah.migration.common;

import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

/**
 * One run of a migration (export or import): its task id in the task log, its kind, and how it
 * ended.
 */
public class DataMigrationContext {
    private final long taskId;
    private final BackgroundTaskTypeEnum taskType;
    private TaskStatusEnum taskStatus;

    public DataMigrationContext(long taskId, BackgroundTaskTypeEnum taskType) {
        this.taskId = taskId;
        this.taskType = taskType;
    }

    public long getTaskId() {
        return taskId;
    }

    public BackgroundTaskTypeEnum getTaskType() {
        return taskType;
    }

    public TaskStatusEnum getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatusEnum taskStatus) {
        this.taskStatus = taskStatus;
    }
}
