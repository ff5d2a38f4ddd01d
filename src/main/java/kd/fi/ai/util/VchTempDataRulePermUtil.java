package kd.fi.ai.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Data rule checks on voucher templates: an operation may act only on templates the user's data
 * rule allows.
 */
public class VchTempDataRulePermUtil {
    private static final String ENTITY = "ai_vchtemplate";
    private static final String APP_ID = "ai";

    /** Whether every template that the filters select passes the user's data rule. */
    public static boolean checkOptDataRule(String permItemId, QFilter[] filters) {
        QFilter rule = PermissionServiceHelper.getDataPermission(ContextUtil.getUserId(), APP_ID, ENTITY);
        if (rule == null) {
            return true;
        }
        QFilter[] withRule = java.util.Arrays.copyOf(filters, filters.length + 1);
        withRule[filters.length] = rule;
        return QueryServiceHelper.query(ENTITY, "id", withRule).size() == QueryServiceHelper.query(ENTITY, "id", filters).size();
    }
}
