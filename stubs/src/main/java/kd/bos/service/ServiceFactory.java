// Stand-in for the host platform (kd.bos): hands out the host's service objects; this host has the
// permission service, backed by the permission service helper.
package kd.bos.service;

import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ServiceFactory {
    public static Object getService(Class<?> type) {
        if (type == PermissionService.class) {
            return (PermissionService) (userId, dimType, dimId, appId, entityNum, permItemId) ->
                PermissionServiceHelper.checkPermission(userId, dimType, dimId, appId, entityNum, permItemId);
        }
        throw new IllegalArgumentException("no service " + type.getName() + " in the stand-in host");
    }
}
