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

    /**
     * The bill's operations that generate vouchers, as its voucher generation settings give them
     * (ai_dapconfig: oper, keys separated by ","), by key to the operation's name.
     */
    public static java.util.Map<String, String> getBuildVoucherOptFromBill(String billEntity) {
        java.util.Map<String, String> ops = new java.util.LinkedHashMap<>();
        DynamicObject config = BusinessDataServiceHelper.loadSingle("ai_dapconfig", "id,billentity,oper",
            new QFilter[]{new QFilter("billentity", "=", billEntity)});
        String oper = config == null ? null : config.getString("oper");
        if (oper == null) {
            return ops;
        }
        for (String key : oper.split(",")) {
            if (!key.trim().isEmpty()) {
                java.util.Map<String, Object> op = kd.bos.entity.EntityMetadataCache.getDataEntityOperate(billEntity, key.trim());
                ops.put(key.trim(), op == null || op.get("name") == null ? key.trim() : op.get("name").toString());
            }
        }
        return ops;
    }
}
