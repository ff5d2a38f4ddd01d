// Stand-in for the host platform (kd.bos): the permission service. A user's grants are stored rows
// of the entity "perm_userorg" (user, org, entity, permitem; an empty entity or permission item
// grants it for all); a grant with org 0 stands for all orgs.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.DynamicObjectUtil;
import kd.bos.standin.Store;

public class PermissionServiceHelper {
    public static final String GRANTS = "perm_userorg";

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : QFilter.select(GRANTS, new QFilter("user", "=", userId))) {
            if (!matches(grant.get("entity"), entityNum) || !matches(grant.get("permitem"), permItemId)) {
                continue;
            }
            long org = DynamicObjectUtil.toLong(grant.get("org"));
            if (org == 0L) {
                return new HasPermOrgResult(true, new ArrayList<>());
            }
            if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(false, orgs);
    }

    /** 1 when a stored grant gives the user the permission item on the entity in the org, else 0. */
    public static int checkPermission(long userId, String dimType, Long orgId, String appId, String entityNum, String permItemId) {
        for (DynamicObject grant : QFilter.select(GRANTS, new QFilter("user", "=", userId))) {
            long org = DynamicObjectUtil.toLong(grant.get("org"));
            if (matches(grant.get("entity"), entityNum) && matches(grant.get("permitem"), permItemId)
                && (org == 0L || orgId != null && org == orgId)) {
                return 1;
            }
        }
        return 0;
    }

    /** Whether a stored grant gives the user the permission item on the entity, in any org. */
    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        for (DynamicObject grant : QFilter.select(GRANTS, new QFilter("user", "=", userId))) {
            if (matches(grant.get("entity"), entityNum) && matches(grant.get("permitem"), permItemId)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the user's stored row of "bos_user" is marked a super user (its field "issuperuser"). */
    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.get().find("bos_user", userId);
        return user != null && Boolean.TRUE.equals(user.get("issuperuser"));
    }

    private static boolean matches(Object granted, String asked) {
        return granted == null || "".equals(granted.toString()) || granted.toString().equals(asked);
    }

    /**
     * 1 when a stored grant gives the user the permission item on the entity in the org (any org
     * when null), else 0. The host has this one with a boxed user id, returning a number, and the
     * next with a plain one, returning a flag.
     */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId.longValue(), orgId == null ? null : orgId.toString(), appId, entityNum, permItemId) ? 1 : 0;
    }

    /**
     * Whether a stored grant gives the user the permission item on the entity in the org (any org
     * when null). The org comes as text here, so that a call with a boxed org id takes the numeric
     * overload above, as on the host.
     */
    public static boolean checkPermission(long userId, String orgIdText, String appId, String entityNum, String permItemId) {
        Long orgId = orgIdText == null || orgIdText.isEmpty() ? null : Long.valueOf(orgIdText);
        for (DynamicObject grant : QFilter.select(GRANTS, new QFilter("user", "=", userId))) {
            long org = DynamicObjectUtil.toLong(grant.get("org"));
            if (matches(grant.get("entity"), entityNum) && matches(grant.get("permitem"), permItemId)
                && (org == 0L || orgId == null || org == orgId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The data rule of the user on the entity: the stored rows of "perm_datarule" (user, entity,
     * field, value) each allow the rows whose field has the value; null when the user has none.
     */
    public static QFilter getDataPermission(long userId, String appId, String entityNum) {
        QFilter rule = null;
        for (DynamicObject row : QFilter.select("perm_datarule", new QFilter("user", "=", userId), new QFilter("entity", "=", entityNum))) {
            QFilter f = new QFilter(row.getString("field"), "=", row.get("value"));
            rule = rule == null ? f : rule.or(f);
        }
        return rule;
    }
}
