/*
 * Fills the voucher number column of one list page. The base provider's rows give the event ids,
 * and those ids are grouped by bill type to fetch their tracker rows. Voucher ids are then
 * collected per event, and each event's voucher bill numbers are written into its row as one
 * joined string.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.v2.fah.dao.biz.ExtDataQueryHelper;

/**
 * Rows of the ai_event list, with the numbers of the vouchers made from each event filled into
 * the voucher number column.
 */
public class AiEventListProvider extends ListDataProvider {
    private static final String VOUCHER_NUMBER = "vounchernumber";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // An empty page, or a list without the column, is returned as it is.
        if (rows.isEmpty() || rows.getDynamicObjectType().getProperty(VOUCHER_NUMBER) == null) {
            return rows;
        }
        List<Long> eventIds = new ArrayList<>();
        for (DynamicObject row : rows) {
            eventIds.add(row.getLong("id"));
        }
        Map<Long, List<Long>> voucherIdsByEvent = new LinkedHashMap<>();
        // Each event's tracker rows are under the bill type its event class tracks it by.
        DynamicObjectCollection trackers = AiEventUtil.queryDapRelationByIds(ExtDataQueryHelper.groupByBillType(eventIds));
        // The query returns null when grouping produced no bill type, which is treated as no
        // trackers.
        for (DynamicObject tracker : trackers == null ? new DynamicObjectCollection() : trackers) {
            // Tracker rows with voucher id 0 carry no voucher.
            if (tracker.getLong("voucherid") != 0L) {
                voucherIdsByEvent.computeIfAbsent(tracker.getLong("sourcebillid"), k -> new ArrayList<>()).add(tracker.getLong("voucherid"));
            }
        }
        for (DynamicObject row : rows) {
            List<Long> voucherIds = voucherIdsByEvent.get(row.getLong("id"));
            // Events without vouchers leave the column as the base provider set it.
            if (voucherIds == null) {
                continue;
            }
            List<String> numbers = new ArrayList<>();
            // One query per event that has vouchers. Numbers are sorted by bill number and joined
            // with commas, for example "V001,V002".
            for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "billno",
                new QFilter[]{new QFilter("id", "in", voucherIds)}, "billno")) {
                numbers.add(voucher.getString("billno"));
            }
            row.set(VOUCHER_NUMBER, String.join(",", numbers));
        }
        return rows;
    }
}
