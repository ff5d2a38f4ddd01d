package kd.fi.v2.fah.dao.event;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;

/**
 * Stored settings of event rules: the value settings of dynamic extract fields
 * (fah_dyn_extfld_val) and what uses them.
 */
public class FahEventRuleCfgDAO {
    private static final String FIELD_VALUE = "fah_dyn_extfld_val";

    /**
     * The accounting rules whose field values are taken from the reference fields with the value
     * setting ids given (a value setting of type REFERENCE_FIELD names the reference field's
     * setting in textvalue), as "number name" joined by "、"; null when none uses them.
     */
    public static String checkReferenceFieldIsReferenced(Set<String> refFieldCfgIds) {
        if (refFieldCfgIds == null || refFieldCfgIds.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("getvaluetype", QCP.equals, String.valueOf(ExtractTypeEnum.REFERENCE_FIELD.getCode()))
            .and(new QFilter("textvalue", QCP.in, refFieldCfgIds));
        Set<Long> ruleIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(FIELD_VALUE, "ruleid", new QFilter[]{filter})) {
            ruleIds.add(row.getLong("ruleid"));
        }
        if (ruleIds.isEmpty()) {
            return null;
        }
        Set<String> rules = new LinkedHashSet<>();
        for (DynamicObject rule : QueryServiceHelper.query("fah_acctrule", "number,name",
            new QFilter[]{new QFilter("id", QCP.in, ruleIds)}, "number")) {
            rules.add(rule.getString("number") + " " + rule.getString("name"));
        }
        return rules.isEmpty() ? null : String.join("、", rules);
    }

    /** Whether another configuration (not the one with the id) is made for the field of the page. */
    public static boolean isExistsSameDynExtFldCfg(Long id, Object sourcePage, String number) {
        QFilter filter = new QFilter("sourcepage", QCP.equals, sourcePage).and(new QFilter("number", QCP.equals, number));
        if (id != null && id != 0L) {
            filter.and(new QFilter("id", QCP.not_equals, id));
        }
        return QueryServiceHelper.exists("fah_dyn_extfld_cfg", new QFilter[]{filter});
    }

    private static final String EVENT_RULE = "fah_evt_gen_rule";

    /** The ids among those given of the event rules whose state (enable) is the one given. */
    public static java.util.List<Object> getUpdateablePKs(java.util.List<Object> ids, String enable) {
        java.util.List<Object> out = new java.util.ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return out;
        }
        QFilter filter = new QFilter("id", QCP.in, ids).and(new QFilter("enable", QCP.equals, enable));
        for (DynamicObject row : QueryServiceHelper.query(EVENT_RULE, "id", new QFilter[]{filter})) {
            out.add(row.getLong("id"));
        }
        return out;
    }

    /** The numbers of the event rules with the ids. */
    public static java.util.List<String> getModelNumberById(java.util.List<Object> ids) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return out;
        }
        for (DynamicObject row : QueryServiceHelper.query(EVENT_RULE, "number",
            new QFilter[]{new QFilter("id", QCP.in, ids)}, "number")) {
            out.add(row.getString("number"));
        }
        return out;
    }

    /** The ids among those given of the event rules that an accounting rule is made for. */
    public static java.util.List<Object> getReferredPKs(java.util.List<Object> ids) {
        Set<Object> out = new LinkedHashSet<>();
        if (ids == null || ids.isEmpty()) {
            return new java.util.ArrayList<>(out);
        }
        for (DynamicObject row : QueryServiceHelper.query("fah_acctrule", "eventrule.id ruleid",
            new QFilter[]{new QFilter("eventrule.id", QCP.in, ids)})) {
            out.add(row.getLong("ruleid"));
        }
        return new java.util.ArrayList<>(out);
    }

    /** Deletes the event rules with the ids, with their reference fields and value settings. */
    public static void deleteRuleByIds(java.util.List<Object> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(FahEventRuleDao.REFERENCE_FIELD,
            new QFilter[]{new QFilter("evtruleid", QCP.in, ids)});
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(FIELD_VALUE, new QFilter[]{new QFilter("ruleid", QCP.in, ids)});
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(EVENT_RULE, new QFilter[]{new QFilter("id", QCP.in, ids)});
    }

    /** Sets the state of the event rules with the ids ("1" enabled, "0" disabled). */
    public static void switchEnable(java.util.List<Object> ids, String enable) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(EVENT_RULE, "id,enable",
            new QFilter[]{new QFilter("id", QCP.in, ids)});
        for (DynamicObject row : rows) {
            row.set("enable", enable);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.update(rows);
    }

    private static final String DIM_COMBINE = "fah_biz_dim_combine";
    private static final String DIM_ENTRY = "fah_biz_dimgrp_en";

    /** The business dimension combination that applies to the event line type; null when none does. */
    public static Long getBizGimId(Long lineTypeId) {
        if (lineTypeId == null) {
            return null;
        }
        for (DynamicObject combine : kd.bos.servicehelper.BusinessDataServiceHelper.load(DIM_COMBINE, "id,evtlinetype",
            new QFilter[0])) {
            for (DynamicObject item : combine.getDynamicObjectCollection("evtlinetype")) {
                Object lineType = item.get("fbasedataid");
                long id = lineType instanceof DynamicObject ? ((DynamicObject) lineType).getLong("id") : item.getLong("id");
                if (id == lineTypeId) {
                    return combine.getLong("id");
                }
            }
        }
        return null;
    }

    /**
     * The default dimension rows of the combination in their order, each with its dimension type
     * (fbizdimtypeid), fissysreserved, fisenabled, fIsRequired, fDimInnerId and fseq.
     */
    public static DynamicObject[] getDimGrpEntry(Long combineId) {
        QFilter filter = new QFilter("fid", QCP.equals, combineId).and(new QFilter("fcustgrpid", QCP.equals, 0L));
        DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(DIM_ENTRY,
            "fid,fseq,fbizdimtypeid,fissysreserved,fisenabled,fisrequired,fdiminnerid", new QFilter[]{filter}, "fseq");
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type =
            new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(DIM_ENTRY);
        String[] propNames = {"fbizdimtypeid", "fissysreserved", "fisenabled", "fIsRequired", "fDimInnerId", "fseq"};
        Class<?>[] propTypes = {DynamicObject.class, String.class, Boolean.class, Boolean.class, Long.class, Long.class};
        for (int j = 0; j < propNames.length; j++) {
            type.registerProperty(
                new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(propNames[j], propTypes[j], null));
        }
        DynamicObject[] out = new DynamicObject[rows.length];
        for (int i = 0; i < rows.length; i++) {
            DynamicObject d = new DynamicObject(type);
            d.set("fbizdimtypeid", rows[i].getDynamicObject("fbizdimtypeid"));
            d.set("fissysreserved", rows[i].getString("fissysreserved"));
            d.set("fisenabled", rows[i].getBoolean("fisenabled"));
            d.set("fIsRequired", rows[i].getBoolean("fisrequired"));
            d.set("fDimInnerId", rows[i].getLong("fdiminnerid"));
            d.set("fseq", rows[i].getLong("fseq"));
            out[i] = d;
        }
        return out;
    }

    /**
     * The default dimension rows of the combinations: headid, headnumber, headname (the
     * combination), DimInnerId, BizDimTypeNum, BizDimTypeName; null when no combination is given.
     */
    public static kd.bos.algo.DataSet getAllDimGrp(Set<Long> combineIds) {
        if (combineIds == null || combineIds.isEmpty()) {
            return null;
        }
        java.util.List<Object[]> values = new java.util.ArrayList<>();
        for (Long combineId : combineIds) {
            DynamicObject combine = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(combineId, DIM_COMBINE);
            if (combine == null) {
                continue;
            }
            for (DynamicObject row : getDimGrpEntry(combineId)) {
                DynamicObject dimType = row.getDynamicObject("fbizdimtypeid");
                values.add(new Object[]{combineId, combine.getString("number"), combine.getString("name"),
                    row.getLong("fDimInnerId"), dimType == null ? null : dimType.getString("number"),
                    dimType == null ? null : dimType.getString("name")});
            }
        }
        return kd.bos.algo.dataset.ListDataSet.of(
            new String[]{"headid", "headnumber", "headname", "DimInnerId", "BizDimTypeNum", "BizDimTypeName"}, values);
    }

    /** The dimension rows (diminnerid) that the event rule lines with the ids hold; null when no line is given. */
    public static kd.bos.algo.DataSet getAllEvtLineDimGrp(Set<Long> evtLineIds) {
        if (evtLineIds == null || evtLineIds.isEmpty()) {
            return null;
        }
        java.util.List<Object[]> values = new java.util.ArrayList<>();
        for (DynamicObject rule : kd.bos.servicehelper.BusinessDataServiceHelper.load(EVENT_RULE, "id,evtrule_line",
            new QFilter[]{new QFilter("evtrule_line.id", QCP.in, evtLineIds)})) {
            for (DynamicObject line : rule.getDynamicObjectCollection("evtrule_line")) {
                if (!evtLineIds.contains(line.getLong("id"))) {
                    continue;
                }
                for (DynamicObject dim : line.getDynamicObjectCollection("dimextract")) {
                    values.add(new Object[]{line.getLong("id"), dim.getLong("diminnerid")});
                }
            }
        }
        return kd.bos.algo.dataset.ListDataSet.of(new String[]{"evtlineid", "diminnerid"}, values);
    }

    /** The stored event rule with the id, with its lines; null when there is none. */
    public static DynamicObject loadEventRuleDyn(Long id) {
        return id == null ? null : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, EVENT_RULE);
    }

    /** Deletes the stored value settings of the event rule. */
    public static void deleteDynExtFieldValueSet(Long ruleId) {
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(FIELD_VALUE, new QFilter[]{new QFilter("ruleid", QCP.equals, ruleId)});
    }
}
