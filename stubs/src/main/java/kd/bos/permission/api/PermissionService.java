// Stand-in for the host platform (kd.bos): the permission service as a service object.
package kd.bos.permission.api;

public interface PermissionService {
    int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId);
}
