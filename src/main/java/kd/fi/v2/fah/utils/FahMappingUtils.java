package kd.fi.v2.fah.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the mapping and configuration forms.
 */
public class FahMappingUtils {

    /** Whether another row of the entity (not the one with the given id) already has the number. */
    public static boolean isNumberRepeat(String entity, String number, Object id) {
        QFilter filter = new QFilter("number", "=", number);
        if (id != null) {
            filter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists(entity, new QFilter[]{filter});
    }

    public static final String STRUC_ENTITY = "fah_flex_struc_type";

    /**
     * The fields of the structure (fah_flex_struc_type) that a value set or mapping type, a row of
     * typeEntity, is built on, in entry order; empty when the type or its structure is missing.
     */
    public static java.util.List<kd.fi.v2.fah.models.flex.FlexFieldCfg> getStrucFields(String typeEntity, Long typeId) {
        java.util.List<kd.fi.v2.fah.models.flex.FlexFieldCfg> fields = new java.util.ArrayList<>();
        kd.bos.dataentity.entity.DynamicObject type = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(typeId, typeEntity);
        kd.bos.dataentity.entity.DynamicObject strucRef = type == null ? null : type.getDynamicObject("struc");
        kd.bos.dataentity.entity.DynamicObject struc = strucRef == null ? null
            : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(strucRef.getPkValue(), STRUC_ENTITY);
        if (struc == null) {
            return fields;
        }
        kd.fi.v2.fah.models.flex.FlexStrucCfg strucCfg = new kd.fi.v2.fah.models.flex.FlexStrucCfg(struc.getLong("id"), struc.getString("number"));
        for (kd.bos.dataentity.entity.DynamicObject entry : struc.getDynamicObjectCollection("entryentity")) {
            fields.add(new kd.fi.v2.fah.models.flex.FlexFieldCfg(entry.getLong("id"), entry.getString("attnum"),
                entry.getString("attname"), entry.getString("fieldusagetype"), strucCfg));
        }
        return fields;
    }
}
