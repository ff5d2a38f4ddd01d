package kd.fi.v2.fah.dao.config.rulechange;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The recorded changes of rules (fah_rule_change_his): one row per saved change, naming the rule's
 * entity (srcruletype) and id (srcruleid), with the changed fields as JSON (changeinfo_tag).
 */
public class RuleChangeHisDaoImpl {
    public static final String ENTITY = "fah_rule_change_his";

    private static final String FIELDS = "id,srcruletype,srcruleid,changeinfo_tag";

    /** The recorded change with the id, as field name to value; empty when there is none. */
    public static Map<String, Object> getRuleBackup(Object id) {
        Map<String, Object> backup = new LinkedHashMap<>();
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "=", id)});
        if (row == null) {
            return backup;
        }
        for (String field : FIELDS.split(",")) {
            backup.put(field, row.get(field));
        }
        return backup;
    }
}
