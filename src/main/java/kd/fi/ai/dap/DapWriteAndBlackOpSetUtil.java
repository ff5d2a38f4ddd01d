package kd.fi.ai.dap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Registers, on a bill that takes part in voucher generation, the service that writes back the
 * voucher state and blocks operations on bills with vouchers (ai_dapwriteservice: billentity,
 * enable).
 */
public class DapWriteAndBlackOpSetUtil {
    private static final String SERVICE = "ai_dapwriteservice";

    public static void registerDapWriteAndBlackOpService(boolean isDap, String billEntity) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(SERVICE, "id,billentity,enable",
            new QFilter[]{new QFilter("billentity", "=", billEntity)});
        if (row == null) {
            if (!isDap) {
                return;
            }
            row = BusinessDataServiceHelper.newDynamicObject(SERVICE);
            row.set("billentity", billEntity);
        } else if (row.getBoolean("enable") == isDap) {
            return;
        }
        row.set("enable", isDap);
        SaveServiceHelper.save(row.getDataEntityType(), new Object[]{row});
    }
}
