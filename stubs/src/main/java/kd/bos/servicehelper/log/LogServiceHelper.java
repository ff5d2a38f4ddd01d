// Stand-in for the host platform (kd.bos): the operation log; each entry is a stored row of
// "bos_log_operation".
package kd.bos.servicehelper.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.standin.Store;

public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        DynamicObject row = new DynamicObject(Store.get().typeOf("bos_log_operation"));
        row.set("bizobj", info.getBizObjID());
        row.set("opname", info.getOpName());
        row.set("opdescription", info.getOpDescription());
        row.set("user", info.getUserID());
        row.set("org", info.getOrgID());
        Store.get().save("bos_log_operation", row);
    }
}
