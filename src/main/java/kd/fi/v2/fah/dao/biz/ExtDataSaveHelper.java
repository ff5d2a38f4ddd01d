package kd.fi.v2.fah.dao.biz;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.validator.MsgInfo;

/**
 * Writes external data: its status, its blocked records, its appended entry data and the
 * messages of data saved although it failed its checks.
 */
public class ExtDataSaveHelper {
    private static final String EVENT_ENTITY = "ai_event";
    /** Status of ai_event: expired. */
    private static final String EXPIRED = "2";
    /** Bill status of the data of a new model: expired. */
    private static final String EXPIRED_BILL_STATUS = "E";
    private static final String BLOCK_ENTITY = "ai_eventblock";
    private static final String APPENDED_ENTRY_ENTITY = "ai_event_en";
    private static final String ERROR_ENTITY = "ai_event_errmsg";

    /** Marks the events expired. */
    public static void updateToExpired(Collection<Long> eventIds) {
        DynamicObject[] events = BusinessDataServiceHelper.load(EVENT_ENTITY, "id,status",
            new QFilter[]{new QFilter("id", "in", new ArrayList<>(eventIds))});
        for (DynamicObject event : events) {
            event.set("status", EXPIRED);
        }
        SaveServiceHelper.save(events);
    }

    /** Marks the data with these numbers expired in the model's own table. */
    public static void updateToExpired(String tableName, List<String> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("update ").append(tableName).append(" set fbillstatus = ? where fbillno in (");
        List<Object> params = new ArrayList<>();
        params.add(EXPIRED_BILL_STATUS);
        for (int i = 0; i < numbers.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(numbers.get(i));
        }
        sql.append(')');
        DB.update(DBRoute.of("fi"), sql.toString(), params.toArray());
    }

    /** Deletes what blocks the events in voucher generation. */
    public static void deleteBlock(Collection<Long> eventIds) {
        DeleteServiceHelper.delete(BLOCK_ENTITY, new QFilter[]{new QFilter("eventid", "in", new ArrayList<>(eventIds))});
    }

    /**
     * Deletes entry data appended to the events and not committed yet. A new model also holds the
     * appended rows at the end of its own entries, as many per entry as the appends carried.
     */
    public static void deleteUnfinishedEntryData(Collection<Long> eventIds, String modelNumber, boolean isNewModel) {
        QFilter[] byEvent = new QFilter[]{new QFilter("eventid", "in", new ArrayList<>(eventIds))};
        if (isNewModel) {
            Map<Long, Map<String, Integer>> appended = new HashMap<>();
            for (DynamicObject en : QueryServiceHelper.query(APPENDED_ENTRY_ENTITY, "eventid,entryname,entrydata_tag", byEvent)) {
                appended.computeIfAbsent(en.getLong("eventid"), k -> new HashMap<>()).merge(en.getString("entryname"),
                    SerializationUtils.fromJsonStringToList(en.getString("entrydata_tag"), Object.class).size(), Integer::sum);
            }
            if (!appended.isEmpty()) {
                DynamicObject[] datas = BusinessDataServiceHelper.load(appended.keySet().toArray(),
                    EntityMetadataCache.getDataEntityType(DataModelDaoImpl.getMetaEntityNumber(modelNumber)));
                for (DynamicObject data : datas) {
                    appended.get(data.getLong("id")).forEach((entry, count) -> {
                        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
                        rows.subList(Math.max(0, rows.size() - count), rows.size()).clear();
                    });
                }
                SaveServiceHelper.save(datas);
            }
        }
        DeleteServiceHelper.delete(APPENDED_ENTRY_ENTITY, byEvent);
    }

    /** Appends the parsed entry rows to the stored data of the new model. */
    public static void appendEntries(SimpleDynamicObject sdo) {
        if (sdo == null) {
            return;
        }
        String entity = DataModelDaoImpl.getMetaEntityNumber(sdo.getModelNumber());
        DynamicObject data = BusinessDataServiceHelper.loadSingle(sdo.get("id"), entity);
        for (Map.Entry<String, List<Map<String, Object>>> entry : sdo.getEntries().entrySet()) {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entry.getKey());
            for (Map<String, Object> values : entry.getValue()) {
                DynamicObject row = rows.addNew();
                for (Map.Entry<String, Object> v : values.entrySet()) {
                    if (!"seq".equals(v.getKey()) && row.getDynamicObjectType().getProperty(v.getKey()) != null) {
                        row.set(v.getKey(), v.getValue());
                    }
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    /** Keeps the messages of data saved although it failed its checks. */
    public static void saveErrorMsg(List<MsgInfo> msgs) {
        if (msgs == null || msgs.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (MsgInfo msg : msgs) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ERROR_ENTITY);
            row.set("eventid", msg.getDataId());
            row.set("modelnumber", msg.getModelNumber());
            row.set("datanumber", msg.getDataNumber());
            row.set("msg", msg.getMsg());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
