package kd.fi.v2.fah.dao.biz;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

/**
 * Queries on external data (ai_event).
 */
public class ExtDataQueryHelper {
    private static final String EVENT_ENTITY = "ai_event";

    /**
     * The events grouped by the bill type that voucher generation knows them by: ai_event for
     * data of an old model, the model's own entity for data of a new model.
     */
    public static Map<String, List<Long>> groupByBillType(Collection<Long> eventIds) {
        Map<String, List<Long>> groups = new LinkedHashMap<>();
        if (eventIds == null || eventIds.isEmpty()) {
            return groups;
        }
        String newApp = String.valueOf(AppVersionEnum.NEW_APP.getCode());
        for (DynamicObject event : QueryServiceHelper.query(EVENT_ENTITY,
            "id,eventclass.number modelnumber,eventclass.appversion appversion",
            new QFilter[]{new QFilter("id", "in", new ArrayList<>(eventIds))}, "id")) {
            String billType = newApp.equals(event.getString("appversion"))
                ? DataModelDaoImpl.getMetaEntityNumber(event.getString("modelnumber")) : EVENT_ENTITY;
            groups.computeIfAbsent(billType, k -> new ArrayList<>()).add(event.getLong("id"));
        }
        return groups;
    }
}
