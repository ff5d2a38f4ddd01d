package kd.fi.ai.accsys;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.PermissonType;

/**
 * Accounting orgs of the accounting system as the current user may reach them.
 */
public class AccSysUtil {
    private static final String APP_ID = "ai";

    /**
     * Ids of the accounting orgs in which the current user holds the permission on the entity;
     * disabled orgs only when asked for.
     */
    public static List<Long> getAcctOrgPkList(String entityId, boolean includeDisabled, PermissonType permType) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, APP_ID, entityId, permType.getPermId());
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("fisaccounting", "=", Boolean.TRUE));
        if (!includeDisabled) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        if (!perm.hasAllOrgPerm()) {
            List<Long> orgs = new ArrayList<>();
            if (perm.getHasPermOrgs().isEmpty()) {
                return orgs;
            }
            filters.add(new QFilter("id", "in", perm.getHasPermOrgs()));
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", filters.toArray(new QFilter[0]), "number")) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /** The org of the current session when it is among the orgs, else the first; 0 for none. */
    public static Long getDefaultAcctOrg(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return 0L;
        }
        long current = RequestContext.get().getOrgId();
        return orgIds.contains(current) ? current : orgIds.get(0);
    }

    /** The accounting orgs of getAcctOrgPkList as combo items: the org's name, its id as the value. */
    public static List<kd.bos.form.field.ComboItem> getAcctOrgComboItem(String entityId, boolean includeDisabled, PermissonType permType) {
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
        List<Long> ids = getAcctOrgPkList(entityId, includeDisabled, permType);
        if (ids.isEmpty()) {
            return items;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", ids)}, "number")) {
            items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }
}
