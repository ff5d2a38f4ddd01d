package kd.fi.ai.event;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.dao.biz.ExtDataQueryHelper;

/**
 * The links between external data and the vouchers made from it, as voucher generation records
 * them in ai_daptracker.
 */
public class AiEventUtil {
    private static final String TRACKER = "ai_daptracker";
    private static final String EVENT_ENTITY = "ai_event";
    private static final String TRACKER_FIELDS = "id,sourcebillid,voucherid,org";

    /** The tracker rows of the events, given per bill type. */
    public static DynamicObjectCollection queryDapRelationByIds(Map<String, List<Long>> eventIdsByBillType) {
        DynamicObjectCollection all = null;
        for (Map.Entry<String, List<Long>> group : eventIdsByBillType.entrySet()) {
            DynamicObjectCollection rows = QueryServiceHelper.query(TRACKER, TRACKER_FIELDS, new QFilter[]{
                new QFilter("billtype.number", "=", group.getKey()),
                new QFilter("sourcebillid", "in", group.getValue())});
            if (all == null) {
                all = rows;
            } else {
                all.addAll(rows);
            }
        }
        return all;
    }

    /** The tracker rows with a voucher of one event, under the bill type its event class tracks it by. */
    public static DynamicObjectCollection queryDapRelationById(Long eventId) {
        Map<String, List<Long>> groups = ExtDataQueryHelper.groupByBillType(Collections.singletonList(eventId));
        return QueryServiceHelper.query(TRACKER, TRACKER_FIELDS, new QFilter[]{
            new QFilter("billtype.number", "=", groups.isEmpty() ? EVENT_ENTITY : groups.keySet().iterator().next()),
            new QFilter("sourcebillid", "=", eventId), new QFilter("voucherid", "!=", 0L)});
    }

    /** Sets whether the events have a voucher. */
    public static void updateHasVoucher(List<Long> eventIds, boolean hasVoucher) {
        if (eventIds == null || eventIds.isEmpty()) {
            return;
        }
        DynamicObject[] events = BusinessDataServiceHelper.load(EVENT_ENTITY, "id,hasvoucher",
            new QFilter[]{new QFilter("id", "in", eventIds)});
        for (DynamicObject event : events) {
            event.set("hasvoucher", hasVoucher);
        }
        SaveServiceHelper.save(events);
    }
}
