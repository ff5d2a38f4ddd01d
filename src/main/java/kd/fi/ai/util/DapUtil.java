package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the voucher generation on bills (DAP): the bill types it covers and the business
 * units of an accounting org.
 */
public class DapUtil {
    private static final String VCH_TEMPLATE = "ai_vchtemplate";
    private static final String ORG = "bos_org";

    /** The bill types that voucher templates are made for, in the order first met. */
    public static List<String> getDapBillEntitys() {
        Set<String> bills = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(VCH_TEMPLATE, "fsourcebill", new QFilter[0], "id")) {
            if (row.get("fsourcebill") != null) {
                bills.add(row.getString("fsourcebill"));
            }
        }
        return new ArrayList<>(bills);
    }

    /** The accounting org and the business units whose accounting org ("acctorg") it is. */
    public static List<Long> getBizOrgIds(Long acctOrgId) {
        List<Long> ids = new ArrayList<>();
        ids.add(acctOrgId);
        if (EntityMetadataCache.getDataEntityType(ORG).getProperty("acctorg") != null) {
            for (DynamicObject row : QueryServiceHelper.query(ORG, "id", new QFilter[]{new QFilter("acctorg", "=", acctOrgId)})) {
                if (!ids.contains(row.getLong("id"))) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        return ids;
    }

    /** The org and the accounting orgs it keeps books in (the "toorg" of its relations). */
    public static Set<Long> getAcctOrgIncludeSelf(long orgId) {
        Set<Long> ids = new LinkedHashSet<>();
        ids.add(orgId);
        for (DynamicObject rel : AccSysConfigsReader.getAccOrgFromBizOrg(orgId)) {
            ids.add(rel.getLong("toorg"));
        }
        return ids;
    }

    /**
     * Combo items of the bill's base data fields that refer to one of the entities (the field's name
     * as the caption, its key as the value): head fields, and entry fields when asked; multi-select
     * fields when asked; a blank first item when asked.
     */
    public static List<kd.bos.form.field.ComboItem> buildPropComboItems(Set<String> entityIds, kd.bos.entity.MainEntityType type,
            boolean includeEntries, boolean withBlank, boolean includeMulti) {
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
        if (withBlank) {
            items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(), ""));
        }
        if (type == null) {
            return items;
        }
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = includeEntries ? type.getAllFields() : type.getFields();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : fields.values()) {
            String refEntity = p instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId()
                : includeMulti && p instanceof kd.bos.entity.property.MulBasedataProp ? ((kd.bos.entity.property.MulBasedataProp) p).getRefEntity() : null;
            if (refEntity == null || !entityIds.contains(refEntity)) {
                continue;
            }
            String caption = p.getDisplayName() == null || p.getDisplayName().getLocaleValue() == null ? p.getName()
                : p.getDisplayName().getLocaleValue();
            items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(caption), p.getName()));
        }
        return items;
    }

    /** Drops the items whose field on the type is the type field of a multi-type base data field. */
    public static void removeItemClassPropComboItem(List<kd.bos.form.field.ComboItem> items, kd.bos.entity.MainEntityType type) {
        if (items == null || type == null) {
            return;
        }
        items.removeIf(item -> item.getValue() != null && !item.getValue().isEmpty()
            && type.findProperty(item.getValue()) instanceof kd.bos.entity.property.ItemClassTypeProp);
    }
}
