// Stand-in for the host platform (kd.bos.ext): where a bill type keeps the bills that voucher
// generation leaves out (its black list table, "<bill table>_dapb", on the bill's database).
package kd.bos.ext.fi.ai;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DapBuildVoucherCommonUtil {
    public static String getBlackTableName(String billType) {
        return EntityMetadataCache.getDataEntityType(billType).getAlias() + "_dapb";
    }

    public static String getDBRouteKey(String billType) {
        return EntityMetadataCache.getDataEntityType(billType).getDBRouteKey();
    }

    /** Whether the bill type has its black list table. */
    public static boolean getDistributeHasDapWBill(String billType) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(billType);
        return type.getAlias() != null && DB.exitsTable(DBRoute.of(type.getDBRouteKey()), getBlackTableName(billType));
    }

    /** The bill's operations as combo items (key, name), from its metadata. */
    public static java.util.List<kd.bos.form.field.ComboItem> getAllOperationFromBill(String billType, boolean withName) {
        java.util.List<kd.bos.form.field.ComboItem> items = new java.util.ArrayList<>();
        for (java.util.Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(billType)) {
            Object key = op.get("key");
            if (key == null) {
                continue;
            }
            kd.bos.form.field.ComboItem item = new kd.bos.form.field.ComboItem();
            item.setValue(key.toString());
            item.setCaption(new kd.bos.dataentity.entity.LocaleString(!withName || op.get("name") == null ? key.toString() : op.get("name").toString()));
            items.add(item);
        }
        return items;
    }
}
