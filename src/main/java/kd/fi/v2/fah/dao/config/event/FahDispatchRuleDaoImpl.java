package kd.fi.v2.fah.dao.config.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;

/**
 * Stored event dispatch schemes (fah_evt_dispatch_scheme), their dispatch rules
 * (fah_evt_disp_rule, by dispatchid) and their applicable orgs.
 */
public class FahDispatchRuleDaoImpl {
    public static final String SCHEME = "fah_evt_dispatch_scheme";
    public static final String RULE = "fah_evt_disp_rule";

    /** The schemes among ids whose enable status is the given one ("1" enabled, "0" disabled). */
    public static List<Object> getUpdateablePKs(List<Object> ids, String enable) {
        List<Object> out = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return out;
        }
        for (DynamicObject row : QueryServiceHelper.query(SCHEME, "id",
            new QFilter[]{new QFilter("id", "in", ids), new QFilter("enable", "=", enable)})) {
            for (Object id : ids) {
                if (String.valueOf(id).equals(row.getString("id")) && !out.contains(id)) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /** Sets the enable status of the schemes. */
    public static void switchEnable(List<Object> pks, String enable) {
        if (pks == null || pks.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(SCHEME, "id,enable", new QFilter[]{new QFilter("id", "in", pks)});
        for (DynamicObject row : rows) {
            row.set("enable", enable);
        }
        SaveServiceHelper.update(rows);
    }

    /** The numbers of the schemes, in number order. */
    public static List<String> getModelNumberById(List<Object> ids) {
        List<String> out = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return out;
        }
        for (DynamicObject row : QueryServiceHelper.query(SCHEME, "number", new QFilter[]{new QFilter("id", "in", ids)}, "number")) {
            out.add(row.getString("number"));
        }
        return out;
    }

    /** The schemes that apply to any of the orgs. */
    public static Set<Long> querySchemeByUseableOrg(Collection<Object> orgIds) {
        Set<Long> out = new LinkedHashSet<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return out;
        }
        for (DynamicObject row : QueryServiceHelper.query(MappingValueDaoImpl.ORG_ENTITY, "typeid",
            new QFilter[]{new QFilter("typeentity", "=", SCHEME), new QFilter("orgid", "in", orgIds)})) {
            out.add(row.getLong("typeid"));
        }
        return out;
    }

    /** Deletes the schemes with their dispatch rules and applicable orgs. */
    public static void deleteRuleByIds(List<Object> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(RULE, new QFilter[]{new QFilter("dispatchid", "in", ids)});
        DeleteServiceHelper.delete(MappingValueDaoImpl.ORG_ENTITY,
            new QFilter[]{new QFilter("typeentity", "=", SCHEME), new QFilter("typeid", "in", ids)});
        DeleteServiceHelper.delete(SCHEME, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** The page's changes not yet merged into the rules: rows by page batch. */
    public static final String RULE_TEMP = "fah_evt_disp_rule_tmp";
    /** The event rule sets that rule rows dispatch to (dispgrp). */
    public static final String SCHEME_SET = "fah_evt_disp_en";
    private static final String[] RULE_FIELDS = {"id", "serialnumber", "orgid", "valuezone", "ftxtattr1", "ftxtattr2",
        "ftxtattr3", "ftxtattr4", "ftxtattr5", "ftxtattr6", "ftxtattr7", "ftxtattr8", "ftxtattr9", "ftxtattr10", "dispgrp",
        "effectdate", "expiredate", "status", "enable_en", "need_gen_evt"};

    /** The condition field settings of the scheme (its "fieldsetting" JSON); null when it has none. */
    public static kd.fi.v2.fah.event.DispatchZoneFieldSettingInfo queryDispatchZoneFieldSettingInfo(Long schemeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne(SCHEME, "fieldsetting", new QFilter[]{new QFilter("id", "=", schemeId)});
        return scheme == null ? null : kd.fi.v2.fah.utils.FahSerializeHelper.fromJsonString(scheme.getString("fieldsetting"),
            kd.fi.v2.fah.event.DispatchZoneFieldSettingInfo.class);
    }

    /**
     * The scheme's rules as the page sees them: the stored ones with the page batch's changes
     * applied in order (added, updated, deleted), of one org (all when null) and zone (all when
     * null), by org and serial number.
     */
    private static List<java.util.Map<String, Object>> mergedRows(Long schemeId, String batchId, Long orgId, String zone) {
        java.util.Map<Long, java.util.Map<String, Object>> rows = new java.util.LinkedHashMap<>();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("dispatchid", "=", schemeId));
        if (orgId != null) {
            filters.add(new QFilter("orgid", "=", orgId));
        }
        if (zone != null) {
            filters.add(new QFilter("valuezone", "=", zone));
        }
        String fields = String.join(",", RULE_FIELDS);
        for (DynamicObject row : QueryServiceHelper.query(RULE, fields, filters.toArray(new QFilter[0]))) {
            rows.put(row.getLong("id"), toMap(row));
        }
        if (batchId != null) {
            filters.add(new QFilter("batchid", "=", batchId));
            for (DynamicObject row : QueryServiceHelper.query(RULE_TEMP, fields + ",ruleid,changetype",
                filters.subList(0, filters.size()).toArray(new QFilter[0]), "seq")) {
                Long ruleId = row.getLong("ruleid");
                if (kd.fi.v2.fah.constant.enums.event.DataChangeTypeEnum.DELETE.getCode().equals(row.getString("changetype"))) {
                    rows.remove(ruleId);
                } else {
                    java.util.Map<String, Object> values = toMap(row);
                    values.put("id", ruleId);
                    rows.put(ruleId, values);
                }
            }
        }
        List<java.util.Map<String, Object>> out = new ArrayList<>(rows.values());
        out.sort(java.util.Comparator.comparing((java.util.Map<String, Object> r) -> toLong(r.get("orgid")))
            .thenComparing(r -> toLong(r.get("serialnumber"))));
        return out;
    }

    private static long toLong(Object value) {
        Long v = kd.fi.v2.fah.converters.common.ObjectConverterFactory.getLong(value);
        return v == null ? 0L : v;
    }

    private static java.util.Map<String, Object> toMap(DynamicObject row) {
        java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
        for (String f : RULE_FIELDS) {
            values.put(f, row.get(f));
        }
        return values;
    }

    /**
     * The rows the page shows for an org (all orgs when null) and zone, of the serial numbers
     * given (all when null): stored rules with the batch's changes applied.
     */
    public static kd.bos.algo.DataSet queryDataSet(Long schemeId, String batchId, Long orgId, String zone,
                                                   Set<Integer> serialNums, kd.fi.v2.fah.event.DispatchZoneInfo zoneInfo) {
        List<Object[]> values = new ArrayList<>();
        for (java.util.Map<String, Object> row : mergedRows(schemeId, batchId, orgId, zone)) {
            Integer serial = (int) toLong(row.get("serialnumber"));
            if (serialNums != null && !serialNums.contains(serial)) {
                continue;
            }
            Object[] v = new Object[RULE_FIELDS.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = "serialnumber".equals(RULE_FIELDS[i]) ? serial : row.get(RULE_FIELDS[i]);
            }
            values.add(v);
        }
        return kd.bos.algo.dataset.ListDataSet.of(RULE_FIELDS, values);
    }

    /** Writes the page's changes as temporary rows of its batch, the condition values in the zone's field columns. */
    public static void insertTempData(List<kd.fi.v2.fah.event.DispatchFieldInfo> fieldInfos,
            java.util.Map<kd.fi.v2.fah.constant.enums.event.DataChangeTypeEnum,
                List<kd.fi.v2.fah.models.event.dispatch.EventDispatchRuleData>> tempData) {
        List<DynamicObject> rows = new ArrayList<>();
        for (java.util.Map.Entry<kd.fi.v2.fah.constant.enums.event.DataChangeTypeEnum,
                List<kd.fi.v2.fah.models.event.dispatch.EventDispatchRuleData>> e : tempData.entrySet()) {
            for (kd.fi.v2.fah.models.event.dispatch.EventDispatchRuleData data : e.getValue()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(RULE_TEMP);
                row.set("ruleid", data.getId());
                row.set("changetype", data.getChangeType());
                row.set("batchid", data.getBatchId());
                row.set("seq", DBServiceHelper.genLongIds(RULE_TEMP, 1)[0]);
                row.set("dispatchid", data.getDispatchId());
                row.set("orgid", data.getOrgId());
                row.set("valuezone", data.getValueZone());
                row.set("serialnumber", data.getSerialNumber());
                row.set("effectdate", data.getEffectDate());
                row.set("expiredate", data.getExpireDate());
                row.set("dispgrp", data.getDispGrp());
                row.set("status", data.getStatus());
                row.set("enable_en", data.getEnable());
                row.set("need_gen_evt", data.getNeedGenEvt());
                List<Object> params = data.getInParamKey();
                for (int i = 0; fieldInfos != null && params != null && i < fieldInfos.size() && i < params.size(); i++) {
                    row.set(fieldInfos.get(i).getDbfield(), params.get(i) == null ? null : params.get(i).toString());
                }
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** Merges the batch's temporary rows into the scheme's stored rules and drops them. */
    public static void insertDisSchemaData(Long schemeId, String batchId) {
        List<java.util.Map<String, Object>> merged = mergedRows(schemeId, batchId, null, null);
        DeleteServiceHelper.delete(RULE, new QFilter[]{new QFilter("dispatchid", "=", schemeId)});
        List<DynamicObject> rows = new ArrayList<>();
        for (java.util.Map<String, Object> values : merged) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(RULE);
            values.forEach(row::set);
            row.set("dispatchid", schemeId);
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        DeleteServiceHelper.delete(RULE_TEMP, new QFilter[]{new QFilter("batchid", "=", batchId)});
    }

    /** Whether the scheme has rules (stored or added by the batch) for the org (and zone when given). */
    public static boolean isExistData(Long schemeId, Long orgId, String zone, String batchId) {
        return !mergedRows(schemeId, batchId, orgId, zone).isEmpty();
    }

    /** Per "orgId$zone": the serial numbers of the rows (with the batch's changes) that end before they start. */
    public static java.util.Map<String, Set<Integer>> queryTimeIllegalTempData(Long schemeId, String batchId) {
        java.util.Map<String, Set<Integer>> out = new java.util.LinkedHashMap<>();
        for (java.util.Map<String, Object> row : mergedRows(schemeId, batchId, null, null)) {
            java.util.Date effect = (java.util.Date) row.get("effectdate");
            java.util.Date expire = (java.util.Date) row.get("expiredate");
            if (effect != null && expire != null && expire.before(effect)) {
                out.computeIfAbsent(row.get("orgid") + "$" + row.get("valuezone"), k -> new LinkedHashSet<>())
                    .add((int) toLong(row.get("serialnumber")));
            }
        }
        return out;
    }

    /** Sets the scheme's duplicate check status ("0" none found, "1" found) and its check time. */
    public static void updateCheckStatus(Long schemeId, String status) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(SCHEME, "id,checkstatus,lastchecktime",
            new QFilter[]{new QFilter("id", "=", schemeId)});
        for (DynamicObject row : rows) {
            row.set("checkstatus", status);
            row.set("lastchecktime", new java.util.Date());
        }
        SaveServiceHelper.update(rows);
    }

    /**
     * Sets the check status ("A" duplicate, "C" checked) of the scheme's stored rules, of the orgs,
     * zone and serial numbers given (any when null).
     */
    public static void updateEntryCheckStatus(Long schemeId, String status, Set<Long> orgIds, String zone, Set<Integer> serialNums) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("dispatchid", "=", schemeId));
        if (orgIds != null) {
            filters.add(new QFilter("orgid", "in", orgIds));
        }
        if (zone != null) {
            filters.add(new QFilter("valuezone", "=", zone));
        }
        if (serialNums != null) {
            filters.add(new QFilter("serialnumber", "in", serialNums));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(RULE, "id,status", filters.toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            row.set("status", status);
        }
        if (rows.length > 0) {
            SaveServiceHelper.update(rows);
        }
    }

    /** The master of a scheme: its masterid, or its own id when it has none. */
    private static long masterOf(DynamicObject scheme) {
        long master = scheme.getLong("masterid");
        return master != 0L ? master : scheme.getLong("id");
    }

    /** Whether a scheme of another master already has the number. */
    public static boolean isNumberExist(String number, Long masterId) {
        for (DynamicObject scheme : QueryServiceHelper.query(SCHEME, "id,masterid", new QFilter[]{new QFilter("number", "=", number)})) {
            if (masterOf(scheme) != masterId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The applicable orgs (ownorg.number, maptype: the scheme) that schemes of another master for
     * the same source bill already have among the orgs given.
     */
    public static DynamicObjectCollection queryDuplicateRecord(List<kd.fi.v2.fah.models.MappingValueTypeOrg> orgs,
                                                               String sourceBill, Long masterId) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(SCHEME);
        type.addProperty("ownorg.number", String.class);
        type.addProperty("maptype", Long.class);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        if (orgs == null || orgs.isEmpty()) {
            return out;
        }
        Set<Long> others = new LinkedHashSet<>();
        for (DynamicObject scheme : QueryServiceHelper.query(SCHEME, "id,masterid", new QFilter[]{new QFilter("group.number", "=", sourceBill)})) {
            if (masterOf(scheme) != masterId) {
                others.add(scheme.getLong("id"));
            }
        }
        if (others.isEmpty()) {
            return out;
        }
        List<Long> orgIds = new ArrayList<>();
        for (kd.fi.v2.fah.models.MappingValueTypeOrg org : orgs) {
            orgIds.add(org.getId());
        }
        for (DynamicObject row : QueryServiceHelper.query(MappingValueDaoImpl.ORG_ENTITY, "typeid,number",
            new QFilter[]{new QFilter("typeentity", "=", SCHEME), new QFilter("typeid", "in", others), new QFilter("orgid", "in", orgIds)})) {
            DynamicObject r = new DynamicObject(type);
            r.set("ownorg.number", row.getString("number"));
            r.set("maptype", row.getLong("typeid"));
            out.add(r);
        }
        return out;
    }

    /**
     * Writes, under the batch, the removal of the scheme's rows of the zones no longer set and the
     * clearing of the condition columns no longer set (per zone).
     */
    public static void deleteDataByZoneAndDbFields(Long schemeId, Set<String> zones, java.util.Map<String, Set<String>> dbFields,
                                                   String batchId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (java.util.Map<String, Object> values : mergedRows(schemeId, batchId, null, null)) {
            String zone = (String) values.get("valuezone");
            boolean drop = zones != null && zones.contains(zone);
            Set<String> cleared = dbFields == null ? null : dbFields.get(zone);
            if (!drop && (cleared == null || cleared.isEmpty())) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(RULE_TEMP);
            values.forEach(row::set);
            row.set("id", 0L);
            row.set("ruleid", values.get("id"));
            row.set("dispatchid", schemeId);
            row.set("batchid", batchId);
            row.set("seq", DBServiceHelper.genLongIds(RULE_TEMP, 1)[0]);
            row.set("changetype", drop ? kd.fi.v2.fah.constant.enums.event.DataChangeTypeEnum.DELETE.getCode()
                : kd.fi.v2.fah.constant.enums.event.DataChangeTypeEnum.UPDATE.getCode());
            if (!drop) {
                cleared.forEach(f -> row.set(f, null));
            }
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** Deletes the scheme's event rule sets that none of its stored rules dispatches to. */
    public static void clearUnreferredSchemeEntryRec(Long schemeId) {
        Set<Long> used = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(RULE, "dispgrp", new QFilter[]{new QFilter("dispatchid", "=", schemeId)})) {
            used.add(row.getLong("dispgrp"));
        }
        QFilter filter = new QFilter("dispatchid", "=", schemeId);
        if (!used.isEmpty()) {
            filter.and(new QFilter("id", "not in", used));
        }
        DeleteServiceHelper.delete(SCHEME_SET, new QFilter[]{filter});
    }
}
