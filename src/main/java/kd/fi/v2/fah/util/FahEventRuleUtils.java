package kd.fi.v2.fah.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EvtRuleRelationDetailsDto;
import kd.fi.v2.fah.utils.EventRuleUtils;

/**
 * Helpers of the event rule page.
 */
public class FahEventRuleUtils {

    /**
     * The entity of the bill (the bill or an entry) that holds the amount field of the line's
     * amount setting; null when the line has no amount setting.
     */
    public static String getAmountEntryNum(String sourceBill, DynamicExtractFieldValueSetData amountCfg) {
        if (amountCfg == null || amountCfg.getFieldValueSetList() == null || amountCfg.getFieldValueSetList().isEmpty()) {
            return null;
        }
        return EventRuleUtils.getFieldEntityTypeByField(sourceBill, amountCfg.getFieldValueSetList().get(0).getTextValue())
            .getName();
    }

    /**
     * The rows in error before a save: per event line (its row number, from 1), the numbers of its
     * business dimension rows that are enabled and required but have no value setting. isEdit
     * tells a stored rule from a new one; the check is the same for both.
     */
    public static Map<Integer, LinkedHashSet<String>> getErrorMsg(DynamicObjectCollection lines, boolean isEdit) {
        Map<Integer, LinkedHashSet<String>> out = new LinkedHashMap<>();
        for (int i = 0; i < lines.size(); i++) {
            DynamicObjectCollection dims = lines.get(i).getDynamicObjectCollection("dimextract");
            for (int j = 0; j < dims.size(); j++) {
                DynamicObject dim = dims.get(j);
                if (dim.getBoolean("sub_enable") && dim.getBoolean("sub_required") && dim.getLong("sub_customvalueid") == 0L) {
                    out.computeIfAbsent(i + 1, k -> new LinkedHashSet<>()).add(String.valueOf(j + 1));
                }
            }
        }
        return out;
    }

    /** The relation rows of an event line in the form the relation dialog reads them. */
    public static List<EvtRuleRelationDetailsDto> getEvtRuleRelaDataList(DynamicObjectCollection relations, Long lineTypeId) {
        List<EvtRuleRelationDetailsDto> out = new ArrayList<>(relations.size());
        for (DynamicObject row : relations) {
            EvtRuleRelationDetailsDto dto = new EvtRuleRelationDetailsDto();
            dto.setSubEntryId(row.getLong("id"));
            dto.setLineType(lineTypeId);
            DynamicObject rule = row.getDynamicObject("evtrule_rel");
            dto.setEventRule(rule == null ? null : rule.getLong("id"));
            DynamicObject billType = row.getDynamicObject("billtype_rel");
            dto.setBillType(billType == null ? null : String.valueOf(billType.getPkValue()));
            dto.setRelationType(row.getString("relationtype"));
            dto.setRelationVal(row.getString("relationdetails"));
            out.add(dto);
        }
        return out;
    }

    /**
     * The form that shows an organization's own values of the business dimensions of a line:
     * selectOrg holds the organization's id, number and name and its group's id and name.
     */
    public static FormShowParameter genCustomFormParam(Object[] selectOrg, DynamicObjectCollection dims, Long bizDimId,
            int status) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fah_evtrule_custsetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("orgId", selectOrg[0]);
        parameter.setCustomParam("orgNumber", selectOrg[1]);
        parameter.setCustomParam("orgName", selectOrg[2]);
        parameter.setCustomParam("groupId", selectOrg[3]);
        parameter.setCustomParam("groupName", selectOrg[4]);
        parameter.setCustomParam("bizDimId", bizDimId);
        parameter.setCustomParam("status", status);
        List<Long> dimInnerIds = new ArrayList<>(dims.size());
        for (DynamicObject dim : dims) {
            dimInnerIds.add(dim.getLong("diminnerid"));
        }
        parameter.setCustomParam("dimInnerIds", dimInnerIds);
        return parameter;
    }
}
