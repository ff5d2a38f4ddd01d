package kd.fi.v2.fah.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The result of a generation request: the request (fah_request_task) with its counts, its bills
 * (fah_request_bill: the source bill, and for a bill that did not get through, the category code,
 * the message and the dispatch rule) and the events made (fah_event).
 */
public class GenResultDao {
    private static final String REQUEST = "fah_request_task";
    private static final String REQUEST_BILL = "fah_request_bill";
    private static final String EVENT = "fah_event";

    /** The request's header values; empty when there is no such request. */
    public static Map<String, Object> getStatistic(Long requestId) {
        Map<String, Object> out = new LinkedHashMap<>();
        DynamicObject row = requestId == null ? null : QueryServiceHelper.queryOne(REQUEST,
            "taskno,creater,starttime,endtime,requestbillcnt,successbillcnt,failbillcnt,nogenevtcnt,exception,status,bizdimgrptaskstatus",
            new QFilter[]{new QFilter("id", QCP.equals, requestId)});
        if (row == null) {
            return out;
        }
        out.put("taskno", row.get("taskno"));
        out.put("creater", row.get("creater"));
        out.put("starttime", row.get("starttime"));
        out.put("endtime", row.get("endtime"));
        out.put("count", row.get("requestbillcnt"));
        out.put("successcount", row.get("successbillcnt"));
        out.put("failcount", row.get("failbillcnt"));
        out.put("nogenevtcnt", row.get("nogenevtcnt"));
        out.put("exception", row.get("exception"));
        out.put("status", row.get("status"));
        out.put("buildBizDimGrpTaskStatus", row.get("bizdimgrptaskstatus"));
        return out;
    }

    /** The number of the request's bills per category code (fmsg_code, errorcount), by code. */
    public static List<Map<String, Object>> getFailureReason(Long requestId) {
        Map<String, Integer> counts = new TreeMap<>();
        for (DynamicObject row : bills(requestId, null)) {
            String code = row.getString("msgcode");
            counts.merge(code == null ? "" : code, 1, Integer::sum);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            Map<String, Object> row = new HashMap<>();
            row.put("fmsg_code", e.getKey());
            row.put("errorcount", e.getValue());
            out.add(row);
        }
        return out;
    }

    /** The skipped bills of the category: billno, billtype, msg, billid. */
    public static List<Map<String, Object>> getSkipMsg(String code, Long requestId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject row : bills(requestId, code)) {
            out.add(billRow(row));
        }
        return out;
    }

    /** The failed bills of the category: billno, billtype, dispatchrule, msg, billid. */
    public static List<Map<String, Object>> getFailMsg(String code, Long requestId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject row : bills(requestId, code)) {
            Map<String, Object> m = billRow(row);
            m.put("dispatchrule", row.get("dispatch"));
            out.add(m);
        }
        return out;
    }

    /** The number of the request's bills of the category. */
    public static int getCount(boolean isSkip, String msgCode, Long requestId) {
        return bills(requestId, msgCode).size();
    }

    /**
     * A page of the request's bills of the category: billid, billtype, billno, msgcode, msg and,
     * for failed ones, the dispatch rule (dispatch).
     */
    public static List<Map<String, Object>> getDataByRequestId(boolean isSkip, String msgCode, Long requestId, int start, int length) {
        List<Map<String, Object>> out = new ArrayList<>();
        DynamicObjectCollection rows = bills(requestId, msgCode);
        for (int i = start; i < rows.size() && i < start + length; i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> m = billRow(row);
            m.put("msgcode", row.get("msgcode"));
            m.put("dispatch", isSkip ? null : row.getLong("dispatch"));
            out.add(m);
        }
        return out;
    }

    /** The events the request made for the bill. */
    public static Set<Long> getEventByRequestId(Long billId, String billType, Long requestId) {
        Set<Long> out = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(EVENT, "id", new QFilter[]{
            new QFilter("requestid", QCP.equals, requestId), new QFilter("srcbilltype", QCP.equals, billType),
            new QFilter("srcbillid", QCP.equals, billId)}, "id")) {
            out.add(row.getLong("id"));
        }
        return out;
    }

    /**
     * The events the request made for the bills, by bill type followed by bill id: [0] the event
     * numbers, [1] the event ids.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Set<String>[]> getEventNumberByRequestId(Long requestId, Set<String> billTypes, Set<Long> billIds) {
        Map<String, Set<String>[]> out = new HashMap<>();
        if (billTypes.isEmpty() || billIds.isEmpty()) {
            return out;
        }
        for (DynamicObject row : QueryServiceHelper.query(EVENT, "id,number,srcbilltype,srcbillid", new QFilter[]{
            new QFilter("requestid", QCP.equals, requestId), new QFilter("srcbilltype", QCP.in, new ArrayList<>(billTypes)),
            new QFilter("srcbillid", QCP.in, new ArrayList<>(billIds))}, "id")) {
            Set<String>[] event = out.computeIfAbsent(row.getString("srcbilltype") + row.getLong("srcbillid"),
                k -> new Set[]{new LinkedHashSet<>(), new LinkedHashSet<>()});
            event[0].add(row.getString("number"));
            event[1].add(String.valueOf(row.getLong("id")));
        }
        return out;
    }

    private static DynamicObjectCollection bills(Long requestId, String code) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("requestid", QCP.equals, requestId));
        if (code != null) {
            filters.add(new QFilter("msgcode", QCP.equals, code));
        }
        return QueryServiceHelper.query(REQUEST_BILL, "id,srcbilltype,srcbillid,srcbillno,msgcode,msg,dispatch",
            filters.toArray(new QFilter[0]), "id");
    }

    private static Map<String, Object> billRow(DynamicObject row) {
        Map<String, Object> m = new HashMap<>();
        m.put("billno", row.get("srcbillno"));
        m.put("billtype", row.get("srcbilltype"));
        m.put("msg", row.get("msg"));
        m.put("billid", row.getLong("srcbillid"));
        return m;
    }
}
