/*
 * Reads and writes the reference field rows of event rules. queryReferenceFieldByEvtRule finds the
 * matching ids in one query, then builds each DTO through queryReferenceFieldById, so it runs one
 * query per field. saveEvtReferenceFieldData replaces the rule's rows as a whole, so callers must
 * pass every field the rule should keep. checkEvtLineWithRelation loads the full rule with its
 * lines to inspect their relation rows.
 */
package kd.fi.v2.fah.dao.event;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;

/**
 * Stored parts of event rules: their reference fields (fah_evt_reffield).
 */
public class FahEventRuleDao {
    /**
     * FahEventRuleCfgDAO.deleteRuleByIds also deletes from this entity, so changing it affects
     * rule deletion too.
     */
    public static final String REFERENCE_FIELD = "fah_evt_reffield";

    /** The reference field with the id, or null when there is none. */
    public static EvtReferenceFieldDto queryReferenceFieldById(Long id) {
        if (id == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(REFERENCE_FIELD,
            "id,dynextfldvalsetid,seq,fieldname,customvalue,srcbilltype,evtlineid", new QFilter[]{new QFilter("id", "=", id)});
        if (row == null) {
            return null;
        }
        EvtReferenceFieldDto dto = new EvtReferenceFieldDto();
        dto.setId(row.getLong("id"));
        dto.setDynExtFldValSetId(row.getLong("dynextfldvalsetid"));
        dto.setSeq(row.getInt("seq"));
        dto.setFieldName(row.getString("fieldname"));
        dto.setCustomValue(row.getString("customvalue"));
        dto.setSrcBillType(row.getString("srcbilltype"));
        dto.setEvtLineId(row.getLong("evtlineid"));
        return dto;
    }

    /**
     * The reference fields of the event rule that a line may use: those of the rule's head (event
     * line 0) and those of the line, in their order.
     */
    public static java.util.List<EvtReferenceFieldDto> queryReferenceFieldByEvtRule(Long evtRuleId, Long evtRuleLineId) {
        java.util.List<EvtReferenceFieldDto> out = new java.util.ArrayList<>();
        if (evtRuleId == null) {
            return out;
        }
        java.util.List<Long> lines = new java.util.ArrayList<>();
        lines.add(0L);
        // With a null line id, only the head's fields are returned.
        if (evtRuleLineId != null) {
            lines.add(evtRuleLineId);
        }
        QFilter filter = new QFilter("evtruleid", "=", evtRuleId).and(new QFilter("evtlineid", "in", lines));
        for (DynamicObject row : QueryServiceHelper.query(REFERENCE_FIELD, "id", new QFilter[]{filter}, "evtlineid,seq")) {
            out.add(queryReferenceFieldById(row.getLong("id")));
        }
        return out;
    }

    /** Whether the event rule's line of the line type carries relations (relation rows). */
    public static boolean checkEvtLineWithRelation(Long eventRuleId, Long lineTypeId) {
        // The existence check keeps loadSingle from being called for an id with no stored rule;
        // null ids also give false.
        if (eventRuleId == null || lineTypeId == null || !QueryServiceHelper.exists("fah_evt_gen_rule", eventRuleId)) {
            return false;
        }
        DynamicObject rule = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(eventRuleId, "fah_evt_gen_rule");
        for (DynamicObject line : rule.getDynamicObjectCollection("evtrule_line")) {
            // Lines are matched by their line type, not by line id. The first line of that type
            // with at least one relation row gives true.
            if (lineTypeId.equals(line.getLong("entry_linetype.id"))
                && !line.getDynamicObjectCollection("relationentity").isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Replaces the stored reference fields of the event rule with those given. */
    public static void saveEvtReferenceFieldData(Long evtRuleId, java.util.List<EvtReferenceFieldDto> fields) {
        // Every stored row of the rule is deleted first, so an empty list leaves the rule with no
        // reference fields.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(REFERENCE_FIELD,
            new QFilter[]{new QFilter("evtruleid", "=", evtRuleId)});
        java.util.List<DynamicObject> rows = new java.util.ArrayList<>();
        for (EvtReferenceFieldDto field : fields) {
            DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(REFERENCE_FIELD);
            row.set("id", field.getId());
            row.set("evtruleid", evtRuleId);
            row.set("evtlineid", field.getEvtLineId());
            row.set("evtlinetypeid", field.getEvtLineTypeId());
            row.set("dynextfldvalsetid", field.getDynExtFldValSetId());
            row.set("seq", field.getSeq());
            row.set("fieldname", field.getFieldName());
            row.set("customvalue", field.getCustomValue());
            row.set("srcbilltype", field.getSrcBillType());
            rows.add(row);
        }
        // The save is skipped when there is nothing to store; the delete above has already run.
        if (!rows.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
