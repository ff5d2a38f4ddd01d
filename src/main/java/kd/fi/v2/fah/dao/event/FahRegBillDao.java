package kd.fi.v2.fah.dao.event;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.common.PairTuple;

/**
 * The registered source bills (fah_regbill): which bill types make events, and which of their
 * fields hold the org and the date.
 */
public class FahRegBillDao {
    public static final String REG_BILL = "fah_regbill";

    /** Per bill type: the org field (key) and the date field (value) of its registration. */
    public static Map<String, PairTuple<String, String>> batchQuerySrcOrgAndSrcDate(Set<String> billTypes) {
        Map<String, PairTuple<String, String>> out = new HashMap<>();
        if (billTypes == null || billTypes.isEmpty()) {
            return out;
        }
        for (DynamicObject row : QueryServiceHelper.query(REG_BILL,
            "srcbilltype.number srcbilltype,srcbillorgfield,keyfieldentry.srcbilldatefieldnum srcbilldatefieldnum",
            new QFilter[]{new QFilter("srcbilltype.number", QCP.in, billTypes)})) {
            out.put(row.getString("srcbilltype"),
                new PairTuple<>(row.getString("srcbillorgfield"), row.getString("srcbilldatefieldnum")));
        }
        return out;
    }

    /** The numbers of all registered source bill types. */
    public static Set<String> getRegBillNumbers() {
        Set<String> out = new java.util.LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(REG_BILL, "srcbilltype.number srcbilltype", null)) {
            out.add(row.getString("srcbilltype"));
        }
        return out;
    }

    /**
     * The write-back plugin that the accounting platform runs for the bill type (ai_dapconfig),
     * or null when it has none.
     */
    public static String getDapWBPlugin(String billNumber) {
        DynamicObject cfg = QueryServiceHelper.queryOne("ai_dapconfig", "wbplugin",
            new QFilter[]{new QFilter("sourcebill", QCP.equals, billNumber)});
        return cfg == null ? null : cfg.getString("wbplugin");
    }

    /** The registrations with the ids, by id, with their state (enable) and source bill type. */
    public static Map<Object, DynamicObject> queryBillInfoByIds(java.util.List<Long> ids) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadFromCache(REG_BILL, "id,enable,srcbilltype",
            new QFilter[]{new QFilter("id", QCP.in, ids)});
    }

    /** The bill types of those given that an event rule or an event dispatch scheme is made for. */
    public static Set<String> hasGenOrDispatchRule(Set<String> billTypes) {
        Set<String> out = new java.util.LinkedHashSet<>();
        if (billTypes == null || billTypes.isEmpty()) {
            return out;
        }
        for (String entity : new String[]{"fah_evt_gen_rule", "fah_evt_dispatch_scheme"}) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "group.number billtype",
                new QFilter[]{new QFilter("group.number", QCP.in, billTypes)})) {
                out.add(row.getString("billtype"));
            }
        }
        return out;
    }

    /** Sets the state of the registrations with the ids ("1" enabled, "0" disabled). */
    public static void updateEnable(java.util.List<?> ids, String enable) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(REG_BILL, "id,enable",
            new QFilter[]{new QFilter("id", QCP.in, ids)});
        for (DynamicObject row : rows) {
            row.set("enable", enable);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.update(rows);
    }

    private static final String BILL_FIELDS = "srcbilltype.id entityid,srcbilltype.name entityname,"
        + "srcbilltype.bizappid.id appid,srcbilltype.bizappid.name appname,srcbilltype.bizappid.bizcloud.id cloudid";

    /**
     * The registered bills outside the event library, as a tree: cloud id to its apps (id to
     * name), app id to its bills (entity id to name); baseDataInfo gets, per cloud and per app, the
     * bills under it.
     */
    public static void getNormalBillTreeNode(Map<String, Map<String, String>> cloudAndAppMap,
                                             Map<String, Map<String, String>> bizAppAndEntityMap,
                                             Map<String, java.util.List<String>> baseDataInfo) {
        for (DynamicObject row : QueryServiceHelper.query(REG_BILL, BILL_FIELDS,
            new QFilter[]{new QFilter("srcbilltype.bizappid", "!=", kd.fi.v2.fah.constant.FormBuilderConstant.BIZ_APP_ID)},
            "srcbilltype.number")) {
            String entityId = row.getString("entityid");
            String appId = row.getString("appid");
            String cloudId = row.getString("cloudid");
            if (entityId == null || appId == null || cloudId == null) {
                continue;
            }
            cloudAndAppMap.computeIfAbsent(cloudId, k -> new java.util.LinkedHashMap<>()).put(appId, row.getString("appname"));
            bizAppAndEntityMap.computeIfAbsent(appId, k -> new java.util.LinkedHashMap<>()).put(entityId, row.getString("entityname"));
            baseDataInfo.computeIfAbsent(cloudId, k -> new java.util.ArrayList<>()).add(entityId);
            baseDataInfo.computeIfAbsent(appId, k -> new java.util.ArrayList<>()).add(entityId);
        }
    }

    /**
     * The registered bills of the event library app, one leaf node each (under the app's node) by
     * entity id; baseDataInfo gets them under the app and under the finance cloud.
     */
    public static void getEvtBillTreeNode(Map<String, kd.bos.entity.tree.TreeNode> eventGroupMap,
                                          Map<String, java.util.List<String>> baseDataInfo) {
        String appId = kd.fi.v2.fah.constant.FormBuilderConstant.BIZ_APP_ID;
        for (DynamicObject row : QueryServiceHelper.query(REG_BILL, BILL_FIELDS,
            new QFilter[]{new QFilter("srcbilltype.bizappid", "=", appId)}, "srcbilltype.number")) {
            String entityId = row.getString("entityid");
            kd.bos.entity.tree.TreeNode node = new kd.bos.entity.tree.TreeNode(appId, entityId, row.getString("entityname"));
            node.setLeaf(true);
            eventGroupMap.put(entityId, node);
            baseDataInfo.computeIfAbsent(appId, k -> new java.util.ArrayList<>()).add(entityId);
            baseDataInfo.computeIfAbsent(kd.fi.v2.fah.constant.FormBuilderConstant.CLOUD_FI_ID,
                k -> new java.util.ArrayList<>()).add(entityId);
        }
    }

    /** Per bill number: the org field of its registration. */
    public static Map<String, String> batchQuerySrcOrg(java.util.Collection<String> billNumbers) {
        Map<String, String> out = new HashMap<>();
        if (billNumbers == null || billNumbers.isEmpty()) {
            return out;
        }
        for (DynamicObject row : QueryServiceHelper.query(REG_BILL, "srcbilltype.number srcbilltype,srcbillorgfield",
            new QFilter[]{new QFilter("srcbilltype.number", QCP.in, billNumbers)})) {
            out.put(row.getString("srcbilltype"), row.getString("srcbillorgfield"));
        }
        return out;
    }

    /** The date field of the registration of the bill; "" when the bill has none. */
    public static String querySrcDate(String billNumber) {
        DynamicObject row = QueryServiceHelper.queryOne(REG_BILL, "keyfieldentry.srcbilldatefieldnum srcbilldatefieldnum",
            new QFilter[]{new QFilter("srcbilltype.number", QCP.equals, billNumber)});
        String field = row == null ? null : row.getString("srcbilldatefieldnum");
        return field == null ? "" : field;
    }

    /** The org field of the bill's registration; "" when the bill is not registered or has none. */
    public static String querySrcOrg(String billNumber) {
        DynamicObject row = QueryServiceHelper.queryOne(REG_BILL, "srcbillorgfield",
            new QFilter[]{new QFilter("srcbilltype.number", QCP.equals, billNumber)});
        return row == null || row.getString("srcbillorgfield") == null ? "" : row.getString("srcbillorgfield");
    }
}
