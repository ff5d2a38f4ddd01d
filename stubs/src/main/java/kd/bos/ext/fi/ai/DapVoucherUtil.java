// Stand-in for the host platform (kd.bos.ext): helpers of the accounting integration around the
// voucher trackers (ai_daptracker: billtype, sourcebillid, voucherid) and the build reports.
package kd.bos.ext.fi.ai;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class DapVoucherUtil {
    /** Narrows tracker filters to the bill type. */
    public static void addBillTypeFilter(String billType, List<QFilter> filters) {
        filters.add(new QFilter("billtype", "=", billType));
    }

    /** Writes a failed run into the build report (a head row of ai_newbuildreporthead). */
    public static void generateNewExceptionReport(Exception e, String sourceBill, String title, Long bookId, Set<Object> billIds) {
        DynamicObject head = new DynamicObject(Store.get().typeOf("ai_newbuildreporthead"));
        head.set("sourcebillnumber", sourceBill);
        head.set("accountbookid", bookId == null ? 0L : bookId);
        head.set("opdate", new Date());
        head.set("status", "0");
        head.set("message", title + (e == null || e.getMessage() == null ? "" : " " + e.getMessage()));
        Store.get().save("ai_newbuildreporthead", head);
    }
}
