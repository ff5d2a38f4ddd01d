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
}
