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

    /**
     * The orgs of a scheme (its applicable orgs, Base64 list of MappingValueTypeOrg; the stored
     * ones when none is given) on which the current user may view the entity, with the create org
     * ("org" of the model) when withCreateOrg.
     */
    public static java.util.Set<Long> getAllPermOrgs(kd.bos.entity.datamodel.IDataModel model, String orgCache,
            boolean withCreateOrg, String entityNumber, Long typeId) {
        java.util.List<kd.fi.v2.fah.models.MappingValueTypeOrg> orgs = orgCache == null || orgCache.isEmpty()
            ? new kd.fi.v2.fah.dao.flex.MappingValueDaoImpl().queryOrgRecordsByTypeId(typeId)
            : kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(orgCache);
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        if (withCreateOrg && model.getValue("org") instanceof kd.bos.dataentity.entity.DynamicObject) {
            ids.add(((kd.bos.dataentity.entity.DynamicObject) model.getValue("org")).getLong("id"));
        }
        for (kd.fi.v2.fah.models.MappingValueTypeOrg org : orgs) {
            ids.add(org.getId());
        }
        kd.bos.permission.api.HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), APP_ID,
            entityNumber, kd.fi.ai.enums.PermissonType.VIEW.getPermId());
        if (!perm.hasAllOrgPerm()) {
            ids.retainAll(perm.getHasPermOrgs());
        }
        return ids;
    }
}
