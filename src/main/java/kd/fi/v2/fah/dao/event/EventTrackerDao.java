package kd.fi.v2.fah.dao.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The tracks of generation (fah_event_tracker): for a request, the event it made, the sub-ledger
 * entry (xla) made from the event and the general ledger voucher made from that entry.
 */
public class EventTrackerDao {
    public static final String TRACKER = "fah_event_tracker";
    private static final String GL_VOUCHER = "gl_voucher";

    /** The voucher numbers of the sub-ledger entries that have a general ledger voucher, by entry id. */
    public static Map<Long, String> queryGLVchByXlaIds(Collection<?> xlaIds) {
        Map<Long, String> out = new HashMap<>();
        if (xlaIds == null || xlaIds.isEmpty()) {
            return out;
        }
        Map<Long, Long> vchByXla = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(TRACKER, "xlaid,glvchid",
            new QFilter[]{new QFilter("xlaid", QCP.in, new ArrayList<>(xlaIds)), new QFilter("glvchid", QCP.large_than, 0L)})) {
            vchByXla.put(row.getLong("xlaid"), row.getLong("glvchid"));
        }
        if (vchByXla.isEmpty()) {
            return out;
        }
        Map<Long, String> numbers = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(GL_VOUCHER, "id,billno",
            new QFilter[]{new QFilter("id", QCP.in, new ArrayList<>(vchByXla.values()))})) {
            numbers.put(row.getLong("id"), row.getString("billno"));
        }
        for (Map.Entry<Long, Long> e : vchByXla.entrySet()) {
            String number = numbers.get(e.getValue());
            if (number != null) {
                out.put(e.getKey(), number);
            }
        }
        return out;
    }

    /** The general ledger voucher of the sub-ledger entry, or null. */
    public static Long queryGLVchIdByXlaId(Long xlaId) {
        if (xlaId == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(TRACKER, "glvchid",
            new QFilter[]{new QFilter("xlaid", QCP.equals, xlaId), new QFilter("glvchid", QCP.large_than, 0L)});
        return row == null ? null : row.getLong("glvchid");
    }

    /** The general ledger vouchers made for the request: voucher id to the voucher's org id. */
    public static Map<Long, Long> queryGLHeaderId(Long requestId) {
        Map<Long, Long> out = new LinkedHashMap<>();
        List<Long> vchIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(TRACKER, "glvchid",
            new QFilter[]{new QFilter("requestid", QCP.equals, requestId), new QFilter("glvchid", QCP.large_than, 0L)})) {
            if (!vchIds.contains(row.getLong("glvchid"))) {
                vchIds.add(row.getLong("glvchid"));
            }
        }
        if (vchIds.isEmpty()) {
            return out;
        }
        for (DynamicObject row : QueryServiceHelper.query(GL_VOUCHER, "id,org",
            new QFilter[]{new QFilter("id", QCP.in, vchIds)}, "id")) {
            out.put(row.getLong("id"), row.getLong("org"));
        }
        return out;
    }
}
