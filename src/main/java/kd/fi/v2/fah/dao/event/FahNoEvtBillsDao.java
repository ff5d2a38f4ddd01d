package kd.fi.v2.fah.dao.event;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.dto.FahTaskNoEvtBillInfo;

/**
 * The bills of generation requests that made no event (fah_task_noevt_bills).
 */
public class FahNoEvtBillsDao {
    public static final String NO_EVT_BILLS = "fah_task_noevt_bills";

    /** The bill and dispatch scheme of the record; null when there is no such record. */
    public static FahTaskNoEvtBillInfo queryNoEvtBillInfo(long pk) {
        DynamicObject row = QueryServiceHelper.queryOne(NO_EVT_BILLS, "billtype,srcbillid,dispatchid",
            new QFilter[]{new QFilter("id", QCP.equals, pk)});
        if (row == null) {
            return null;
        }
        FahTaskNoEvtBillInfo info = new FahTaskNoEvtBillInfo();
        info.setBillType(row.getString("billtype"));
        info.setSrcBillId(row.getLong("srcbillid"));
        info.setDispatchId(row.getLong("dispatchid"));
        return info;
    }
}
