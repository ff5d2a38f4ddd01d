package kd.fi.v2.fah.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * Helpers of the accounting rule and event rule pages.
 */
public class FahAcctRuleUtils {

    /**
     * The display name of a field key of a bill, one name per part of the key joined by ".": for
     * "entryentity.material.number" the names of the entry, of the material field and of the
     * material's number. A part that the metadata does not know keeps its key; with no bill type
     * the key is returned as it is.
     */
    public static String getFieldLongName(String fieldKey, MainEntityType entityType) {
        if (StringUtils.isEmpty(fieldKey) || entityType == null) {
            return fieldKey;
        }
        StringBuilder name = new StringBuilder();
        DynamicObjectType type = entityType;
        for (String part : fieldKey.split("\\.")) {
            IDataEntityProperty prop = null;
            if (type != null) {
                prop = type instanceof EntityType ? ((EntityType) type).findProperty(part) : type.getProperty(part);
            }
            if (name.length() > 0) {
                name.append('.');
            }
            if (prop == null) {
                name.append(part);
                type = null;
                continue;
            }
            name.append(prop.getDisplayName() == null ? part : prop.getDisplayName().toString());
            DynamicProperty dp = (DynamicProperty) prop;
            if (dp.getItemType() != null) {
                type = dp.getItemType();
            } else if (dp.getRefEntity() != null) {
                type = EntityMetadataCache.getDataEntityType(dp.getRefEntity());
            } else {
                type = null;
            }
        }
        return name.toString();
    }

    /**
     * A new value setting of a field of a page (sourcePage, sourceField) for the rule or page
     * ruleId: one value got the given way, from the bill field (its long name shown) or the
     * constant. Null when the page field has no dynamic extract configuration.
     */
    public static kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData getFieldValueCfg(
            MainEntityType entityType, String field, Long ruleId, kd.fi.v2.fah.constant.enums.ExtractTypeEnum type,
            String constant, String sourcePage, String sourceField) {
        if (ExtractFieldUtils.getFormIdBySourcePageAndField(sourcePage, sourceField) == null) {
            return null;
        }
        long id = kd.bos.servicehelper.DBServiceHelper.genLongIds("fah_dyn_extfld_val", 1)[0];
        kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet valueSet =
            new kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet();
        valueSet.setId(id);
        valueSet.setRuleId(ruleId);
        valueSet.setGetValueType(type);
        if (type == kd.fi.v2.fah.constant.enums.ExtractTypeEnum.CONSTANT_VALUE) {
            valueSet.setConstantValue(constant);
            valueSet.setShowName(constant);
        } else {
            valueSet.setTextValue(field);
            valueSet.setShowName(getFieldLongName(field, entityType));
        }
        kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData data =
            new kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData();
        data.setBranchId(id);
        data.getFieldValueSetList().add(valueSet);
        return data;
    }
}
