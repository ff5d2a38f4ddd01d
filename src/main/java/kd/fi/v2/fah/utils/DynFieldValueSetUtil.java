/*
 * Turns what a value dialog hands back into a DynamicExtractFieldValueSetData, paired in a
 * PairTuple with the text to show for it. Each public converter first checks for a Map, which is
 * the value setting form's result, and decodes it with fromSettingForm. Otherwise it parses its
 * own dialog's raw result into one value set, built by newValueSet with a fresh id and the rule
 * id, then wrapped by dataOf. Input of the wrong type or empty input gives null.
 */
package kd.fi.v2.fah.utils;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.models.event.eventrule.ConstantValue;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;

/**
 * Turns what a value dialog returned (the value setting form's result, or a raw expression, bill
 * field or constant) into a value setting of a field of a page, with the text to show for it.
 */
public class DynFieldValueSetUtil {

    /** From the expression editor's result (VchReturnData JSON whose data is the expression JSON). */
    public static PairTuple<DynamicExtractFieldValueSetData, String> convertToDataOfExpression(Object returnData,
            Long ruleId, String sourcePage, String sourceField) {
        // A Map already holds a whole serialized setting from the value setting form, so the
        // expression parsing below is skipped.
        if (returnData instanceof java.util.Map) {
            return fromSettingForm((java.util.Map<?, ?>) returnData);
        }
        if (!(returnData instanceof String) || StringUtils.isEmpty((String) returnData)) {
            return null;
        }
        VchReturnData ret = SerializationUtils.fromJsonString((String) returnData, VchReturnData.class);
        if (ret == null || StringUtils.isEmpty(ret.getDataStr())) {
            return null;
        }
        VchTplExpression expression = SerializationUtils.fromJsonString(ret.getDataStr(), VchTplExpression.class);
        // The shown text prefers the translated expression, then the description, then the raw
        // expression; with no translation and no description, the expression string itself is
        // shown.
        String show = expression.getExprTran() != null ? expression.getExprTran()
            : expression.getDescription() == null ? expression.getExpression() : expression.getDescription().toString();
        DynamicExtractFieldValueSet valueSet = newValueSet(ruleId, ExtractTypeEnum.EXPRESSION);
        // The whole expression JSON is stored as the value, not only the expression string.
        valueSet.setExpressionValue(ret.getDataStr());
        valueSet.setShowName(show);
        return new PairTuple<>(dataOf(valueSet), show);
    }

    /** From the bill field tree's result: the field key and its caption. */
    public static PairTuple<DynamicExtractFieldValueSetData, String> convertToDataOfBillField(Object returnData,
            Long ruleId, String sourcePage, String sourceField) {
        if (returnData instanceof java.util.Map) {
            return fromSettingForm((java.util.Map<?, ?>) returnData);
        }
        // The tree's result must carry the field key at [0] and its caption at [1]; an array with
        // fewer than two items is rejected.
        if (!(returnData instanceof String[]) || ((String[]) returnData).length < 2) {
            return null;
        }
        String[] field = (String[]) returnData;
        DynamicExtractFieldValueSet valueSet = newValueSet(ruleId, ExtractTypeEnum.SOURCE_FIELD);
        valueSet.setTextValue(field[0]);
        valueSet.setShowName(field[1]);
        return new PairTuple<>(dataOf(valueSet), field[1]);
    }

    /** From the constant dialog's result (ConstantValue JSON); a base data constant keeps the row id. */
    public static PairTuple<DynamicExtractFieldValueSetData, String> convertToDataOfConstant(Object returnData,
            Long ruleId, String sourcePage, String sourceField) {
        if (returnData instanceof java.util.Map) {
            return fromSettingForm((java.util.Map<?, ?>) returnData);
        }
        if (!(returnData instanceof String) || StringUtils.isEmpty((String) returnData)) {
            return null;
        }
        ConstantValue constant = SerializationUtils.fromJsonString((String) returnData, ConstantValue.class);
        if (constant == null || constant.getValue() == null) {
            return null;
        }
        String value = String.valueOf(constant.getValue());
        String show = constant.getName() != null ? constant.getName() : value;
        DynamicExtractFieldValueSet valueSet = newValueSet(ruleId, ExtractTypeEnum.CONSTANT_VALUE);
        valueSet.setConstantValue(value);
        valueSet.setShowName(show);
        // For base or assistant data the constant's value is the referenced row's id, so it is
        // kept as a Long as well: a value 1001 is stored both as "1001" and as 1001L.
        if (constant.getDataType() == DataValueTypeEnum.BaseProp || constant.getDataType() == DataValueTypeEnum.AssistProp) {
            valueSet.setRefPropValue(Long.valueOf(value));
        }
        return new PairTuple<>(dataOf(valueSet), show);
    }

    private static DynamicExtractFieldValueSet newValueSet(Long ruleId, ExtractTypeEnum type) {
        DynamicExtractFieldValueSet valueSet = new DynamicExtractFieldValueSet();
        // Each value set gets a new id from the id sequence of fah_dyn_extfld_val, the table the
        // settings are stored in.
        valueSet.setId(DBServiceHelper.genLongIds("fah_dyn_extfld_val", 1)[0]);
        valueSet.setRuleId(ruleId);
        valueSet.setGetValueType(type);
        return valueSet;
    }

    private static DynamicExtractFieldValueSetData dataOf(DynamicExtractFieldValueSet valueSet) {
        DynamicExtractFieldValueSetData data = new DynamicExtractFieldValueSetData();
        // The branch id equals the value set's own id, so when
        // ExtractFieldUtils.saveExtractFieldValueSet stores this data, the first row's id and
        // branchid coincide and loading by that id finds it.
        data.setBranchId(valueSet.getId());
        data.getFieldValueSetList().add(valueSet);
        return data;
    }

    /** The value setting form's result: the setting ("dynFldVal", Base64) and its text ("dynFldDesc"). */
    private static PairTuple<DynamicExtractFieldValueSetData, String> fromSettingForm(java.util.Map<?, ?> result) {
        Object value = result.get("dynFldVal");
        if (!(value instanceof String) || StringUtils.isEmpty((String) value)) {
            return null;
        }
        // The setting arrives Base64-serialized and is decoded as is; a missing description leaves
        // the shown text null.
        DynamicExtractFieldValueSetData data = SerializationUtils.deSerializeFromBase64((String) value);
        Object desc = result.get("dynFldDesc");
        return new PairTuple<>(data, desc == null ? null : desc.toString());
    }
}
