package kd.fi.v2.fah.dao.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

/**
 * The log of background tasks (fah_bgtask_log): one row per task run with its type and status,
 * and a line per message (entryentity: level, status, message).
 */
public class BgTaskLogDao {
    private static final String ENTITY = "fah_bgtask_log";

    /** Saves the log of a task run; each line is {LogLevelEnum, TaskStatusEnum, message}. */
    public static Object saveTaskLog(BackgroundTaskTypeEnum taskType, TaskStatusEnum status, List<Object[]> lines) {
        return saveTaskLog(0L, taskType, status, lines);
    }

    /** As saveTaskLog, under the id given to the task when it started (0 for a new id). */
    public static Object saveTaskLog(long taskId, BackgroundTaskTypeEnum taskType, TaskStatusEnum status, List<Object[]> lines) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("id", taskId);
        log.set("tasktype", taskType.getStringValue());
        log.set("status", String.valueOf(status.getCode()));
        log.set("creator", ContextUtil.getUserId());
        log.set("createtime", new Date());
        for (Object[] line : lines == null ? new ArrayList<Object[]>() : lines) {
            DynamicObject row = log.getDynamicObjectCollection("entryentity").addNew();
            row.set("level", String.valueOf(line[0]));
            row.set("status", line[1] instanceof TaskStatusEnum ? String.valueOf(((TaskStatusEnum) line[1]).getCode()) : String.valueOf(line[1]));
            row.set("message", line[2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getPkValue();
    }
}
