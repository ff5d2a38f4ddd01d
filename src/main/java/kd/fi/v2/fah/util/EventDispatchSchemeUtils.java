package kd.fi.v2.fah.util;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.v2.fah.dao.config.event.FahDispatchRuleDaoImpl;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Helpers of the event dispatch scheme pages.
 */
public class EventDispatchSchemeUtils {

    /** The numbers of the schemes, joined by ",". */
    public static String getNumberStrByPk(List<Object> pks) {
        return String.join(",", FahDispatchRuleDaoImpl.getModelNumberById(pks));
    }

    /**
     * The display name of a source bill's org field, e.g. "申请组织" for the field "org" of the bill;
     * null when the bill or the field is not known.
     */
    public static String getSourceBillEntryName(String sourceBill, String orgField) {
        if (StringUtils.isEmpty(sourceBill) || StringUtils.isEmpty(orgField)) {
            return null;
        }
        return FahAcctRuleUtils.getFieldLongName(orgField, EntityMetadataCache.getDataEntityType(sourceBill));
    }

    /** The zone's settings in the scheme's condition field settings; null when it has none. */
    public static kd.fi.v2.fah.event.DispatchZoneInfo findZoneInfoByZone(String zone, kd.fi.v2.fah.event.DispatchZoneFieldSettingInfo info) {
        if (zone == null || info == null) {
            return null;
        }
        for (kd.fi.v2.fah.event.DispatchZoneInfo zoneInfo : info) {
            if (zone.equals(zoneInfo.getZone())) {
                return zoneInfo;
            }
        }
        return null;
    }

    /** The names of the event rules of an event rule set (fah_evt_disp_en), joined by ","; "" for none. */
    public static String getFullName(Long schemeSetId) {
        java.util.List<String> names = new java.util.ArrayList<>();
        if (schemeSetId != null && schemeSetId != 0L) {
            for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(
                FahDispatchRuleDaoImpl.SCHEME_SET, "entryentity.evtgenrule.name rulename",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", schemeSetId)})) {
                if (row.getString("rulename") != null) {
                    names.add(row.getString("rulename"));
                }
            }
        }
        return String.join(",", names);
    }

    /** The name of an entity (the bill itself or one of its entries) of the bill; the key when unknown. */
    public static String findFieldNameByNumber(String sourceBill, String entityKey) {
        String name = getValueZoneInfoMap(sourceBill).get(entityKey);
        return name == null ? entityKey : name;
    }

    /** The bill and its entries (the zones a scheme can dispatch on): key to name. */
    public static java.util.Map<String, String> getValueZoneInfoMap(String sourceBill) {
        java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
        if (StringUtils.isEmpty(sourceBill)) {
            return out;
        }
        for (java.util.Map.Entry<String, kd.bos.entity.EntityType> e
            : EntityMetadataCache.getDataEntityType(sourceBill).getAllEntities().entrySet()) {
            out.put(e.getKey(), e.getValue().getDisplayName().toString());
        }
        return out;
    }

    /** The zones set, as combo items in the bill's entity order: value the key, caption the name. */
    public static java.util.List<kd.bos.form.field.ComboItem> getComboItemList(String sourceBill, java.util.Set<String> zones) {
        java.util.List<kd.bos.form.field.ComboItem> items = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, String> e : getValueZoneInfoMap(sourceBill).entrySet()) {
            if (zones.contains(e.getKey())) {
                items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(e.getValue()), e.getKey()));
            }
        }
        return items;
    }

    /** The org of the list with the id, or null. */
    public static kd.fi.v2.fah.models.MappingValueTypeOrg findOrgById(java.util.List<kd.fi.v2.fah.models.MappingValueTypeOrg> orgs, Long id) {
        for (kd.fi.v2.fah.models.MappingValueTypeOrg org : orgs) {
            if (org.getId() != null && org.getId().equals(id)) {
                return org;
            }
        }
        return null;
    }

    /**
     * The org tree of a scheme: a root ("root") over the create org and the orgs marked custom.
     * The nodes by id go to the page cache ("treeNodeMap") for the tree's search.
     */
    public static kd.bos.entity.tree.TreeNode getRoot(java.util.List<kd.fi.v2.fah.models.MappingValueTypeOrg> orgs, Long createOrgId,
                                                     String createOrgName, kd.bos.form.IPageCache pageCache) {
        kd.bos.entity.tree.TreeNode root = new kd.bos.entity.tree.TreeNode(null, "root",
            kd.bos.dataentity.resource.ResManager.loadKDString("全部", "EventDispatchSchemeUtils_0", "fi-ai-formplugin"));
        root.setLongNumber("");
        root.setIsOpened(true);
        java.util.Map<String, kd.bos.entity.tree.TreeNode> nodes = new java.util.LinkedHashMap<>();
        kd.bos.entity.tree.TreeNode createNode = new kd.bos.entity.tree.TreeNode("root", String.valueOf(createOrgId), createOrgName);
        root.addChild(createNode);
        for (kd.fi.v2.fah.models.MappingValueTypeOrg org : orgs) {
            String id = String.valueOf(org.getId());
            if (id.equals(createNode.getId())) {
                createNode.setLongNumber(org.getNumber());
                nodes.put(id, createNode);
            } else if (org.isCustom()) {
                kd.bos.entity.tree.TreeNode node = new kd.bos.entity.tree.TreeNode("root", id, org.getName());
                node.setLongNumber(org.getNumber());
                root.addChild(node);
                nodes.put(id, node);
            }
        }
        if (createNode.getLongNumber() == null) {
            createNode.setLongNumber("");
            nodes.put(createNode.getId(), createNode);
        }
        pageCache.put("treeNodeMap", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(
            new java.util.LinkedHashMap<>(nodes)));
        return root;
    }

    /** Writes, under the batch, the removal of the scheme's rows of the org (and zone when given). */
    public static void gengerateDeleteData(Long schemeId, String batchId, Long orgId, String zone) {
        java.util.List<kd.fi.v2.fah.models.event.dispatch.EventDispatchRuleData> deletes = new java.util.ArrayList<>();
        kd.bos.algo.DataSet rows = FahDispatchRuleDaoImpl.queryDataSet(schemeId, batchId, orgId, zone, null, null);
        for (kd.bos.algo.Row row : rows) {
            kd.fi.v2.fah.models.event.dispatch.EventDispatchRuleData data = new kd.fi.v2.fah.models.event.dispatch.EventDispatchRuleData();
            data.setId(row.getLong("id"));
            data.setDispatchId(schemeId);
            data.setOrgId(orgId);
            data.setValueZone(row.getString("valuezone"));
            data.setSerialNumber(row.getInteger("serialnumber"));
            data.setBatchId(batchId);
            data.setEnable("0");
            data.setNeedGenEvt("0");
            data.setStatus("A");
            data.setDispGrp(0L);
            data.setChangeType(kd.fi.v2.fah.constant.enums.event.DataChangeTypeEnum.DELETE.getCode());
            deletes.add(data);
        }
        rows.close();
        if (!deletes.isEmpty()) {
            java.util.Map<kd.fi.v2.fah.constant.enums.event.DataChangeTypeEnum,
                java.util.List<kd.fi.v2.fah.models.event.dispatch.EventDispatchRuleData>> temp = new java.util.HashMap<>();
            temp.put(kd.fi.v2.fah.constant.enums.event.DataChangeTypeEnum.DELETE, deletes);
            FahDispatchRuleDaoImpl.insertTempData(null, temp);
        }
    }

    /** Stores a new event rule set of the scheme (fah_evt_disp_en) holding the event rules. */
    public static kd.bos.dataentity.entity.DynamicObject generateSchemeSetData(Long schemeId, java.util.Set<Long> eventRuleIds) {
        kd.bos.dataentity.entity.DynamicObject set = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(FahDispatchRuleDaoImpl.SCHEME_SET);
        set.set("dispatchid", schemeId);
        kd.bos.dataentity.entity.DynamicObjectCollection entries = set.getDynamicObjectCollection("entryentity");
        for (Long ruleId : eventRuleIds) {
            kd.bos.dataentity.entity.DynamicObject row = entries.addNew();
            row.set("evtgenrule", kd.bos.servicehelper.QueryServiceHelper.exists("fah_evt_gen_rule", ruleId)
                ? kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(ruleId, "fah_evt_gen_rule") : null);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{set});
        return set;
    }
}
