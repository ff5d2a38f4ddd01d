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
}
