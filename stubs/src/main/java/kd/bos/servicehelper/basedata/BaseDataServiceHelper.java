// Stand-in for the host platform (kd.bos): base data control; an org may use the base data rows
// it created. Base data without a creating org field is shared by all orgs.
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The filter on the entity's rows that the org may use; null when every row is usable. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (orgId == null || EntityMetadataCache.getDataEntityType(entity).getProperty("createorg") == null) {
            return null;
        }
        return new QFilter("createorg", "=", orgId);
    }

    /** The filter "id in (…)" on the ids of the entity's rows that the org may use. */
    public static QFilter getBaseDataIdInFilter(String entity, Long orgId) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        QFilter usable = getBaseDataFilter(entity, orgId);
        for (kd.bos.dataentity.entity.DynamicObject row : QFilter.select(entity, usable == null ? new QFilter[0] : new QFilter[]{usable})) {
            ids.add(kd.bos.standin.DynamicObjectUtil.toLong(row.getPkValue()));
        }
        return new QFilter("id", "in", ids);
    }

    /** The orgs that may create rows of the base data: the stored rows of "bd_createorg" (entity, org). */
    public static java.util.List<Long> getCreateOrgList(String entity) {
        java.util.List<Long> orgs = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : QFilter.select("bd_createorg", new QFilter("entity", "=", entity))) {
            orgs.add(kd.bos.standin.DynamicObjectUtil.toLong(row.get("org")));
        }
        return orgs;
    }

    /**
     * The control strategy the org set for the base data: the stored rows of "bd_ctrlstrategy"
     * (entity, org, ctrlstrategy); null when the org set none.
     */
    public static String getBdCtrlStrgy(String entity, String orgId) {
        for (kd.bos.dataentity.entity.DynamicObject row : QFilter.select("bd_ctrlstrategy", new QFilter("entity", "=", entity))) {
            if (String.valueOf(kd.bos.standin.DynamicObjectUtil.toLong(row.get("org"))).equals(orgId)) {
                return row.getString("ctrlstrategy");
            }
        }
        return null;
    }
}
