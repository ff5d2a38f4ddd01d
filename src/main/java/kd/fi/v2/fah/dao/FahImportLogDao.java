package kd.fi.v2.fah.dao;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.constant.enums.ImportLogStatusEnum;

/**
 * The import logs of value sets and value mappings (fah_flex_importlog): one row per import,
 * known by its batch id, naming the list it came from (sourcetype) and the type imported into.
 */
public class FahImportLogDao {
    public static final String ENTITY = "fah_flex_importlog";

    /** A new id for an import batch. */
    public static Long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    /** The status code of the batch's import; null when the batch has no log. */
    public static String queryImportLog(Long batchId) {
        DynamicObject log = QueryServiceHelper.queryOne(ENTITY, "status", new QFilter[]{new QFilter("batchid", "=", batchId)});
        return log == null ? null : log.getString("status");
    }

    /** Starts the batch's log, in processing. */
    public static void insertImportLog(Long batchId, String sourceType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("batchid", batchId);
        log.set("sourcetype", sourceType);
        log.set("status", ImportLogStatusEnum.PROCESSING.getCode());
        log.set("creator", ContextUtil.getUserId());
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** Ends the batch's log: its status, the type imported into, the rows written and what went wrong. */
    public static void updateImportLog(Long batchId, ImportLogStatusEnum status, Long dataTypeId, int rowCount, String message) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(ENTITY, "id,status,datatypeid,rowcount,message", new QFilter[]{new QFilter("batchid", "=", batchId)});
        if (log == null) {
            return;
        }
        log.set("status", status.getCode());
        log.set("datatypeid", dataTypeId);
        log.set("rowcount", rowCount);
        log.set("message", message);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
