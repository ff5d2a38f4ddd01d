/*
 * Builds one application log entry for an operation on an entity and hands it to the platform log
 * service.
 */
package kd.fi.v2.fah.utils;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * Writes the hub's operations (enable, disable...) to the application's operation log.
 */
public class OperationLogUtils {
    public static void addLog(String entityNumber, String opName, String description) {
        AppLogInfo info = new AppLogInfo();
        info.setBizObjID(entityNumber);
        info.setOpName(opName);
        info.setOpDescription(description);
        // User and org come from the calling thread's request context, not from the parameters.
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setOrgID(RequestContext.get().getOrgId());
        LogServiceHelper.addLog(info);
    }
}
