package kd.fi.v2.fah.util;

import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.util.ContextUtil;

/**
 * Permission checks of the accounting hub's pages for the current user.
 */
public class PermUtils {
    /** The permission app id of the accounting hub. */
    public static final String APP_ID = "2FMS=8GUFGGN";

    /** Whether the current user holds the permission item on the entity in some org. */
    public static boolean hasPermission(String permItemId, String entityNumber) {
        return PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), APP_ID, entityNumber, permItemId);
    }
}
