package kd.fi.v2.fah.util;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages about external data models.
 */
public class ExtDataModelUtils {

    /** The message that voucher templates still reference fields of the model (per template id). */
    public static String getMsgOfResult(Map<Long, Set<String>> result, String modelNumber) {
        Set<String> fields = new TreeSet<>();
        for (Set<String> refs : result.values()) {
            fields.addAll(refs);
        }
        return String.format(ResManager.loadKDString("模型“%1$s”的字段“%2$s”被%3$s个凭证模板引用，请先删除引用。",
            "ExtDataModelUtils_0", "fi-ai-formplugin", new Object[0]), modelNumber, String.join("、", fields), result.size());
    }

    /** The name of the field with this number in any group of the model; the number when none has it. */
    public static String getFieldNameByNumber(String fieldNumber, kd.fi.v2.fah.models.modeling.impl.DataModelCfg model) {
        if (model != null) {
            for (kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection group : model) {
                kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg field = group.get(fieldNumber);
                if (field != null) {
                    return field.getName();
                }
            }
        }
        return fieldNumber;
    }

    /**
     * What keeps the model from being saved, one message each: no number or a badly formed one, no
     * name, a field without number, name or type, a field number used twice in the model or equal
     * to a group's number, a base data field without its base data, an assistant data field
     * without its group. Empty when it can be saved.
     */
    public static java.util.List<String> validateCanSave(kd.fi.v2.fah.models.modeling.impl.DataModelCfg model) {
        java.util.List<String> errors = new java.util.ArrayList<>();
        if (model.getNumber() == null || model.getNumber().trim().isEmpty()) {
            errors.add(ResManager.loadKDString("请填写模型编码。", "ExtDataModelUtils_1", "fi-ai-formplugin", new Object[0]));
        } else if (!kd.fi.v2.fah.utils.DataModelUtils.isNumberMatch(model.getNumber())) {
            errors.add(String.format(ResManager.loadKDString("模型编码“%s”须以字母开头，只含字母、数字和下划线。", "ExtDataModelUtils_2",
                "fi-ai-formplugin", new Object[0]), model.getNumber()));
        }
        if (model.getName() == null || model.getName().trim().isEmpty()) {
            errors.add(ResManager.loadKDString("请填写模型名称。", "ExtDataModelUtils_3", "fi-ai-formplugin", new Object[0]));
        }
        java.util.Set<String> groupNumbers = new java.util.HashSet<>();
        for (kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection group : model) {
            groupNumbers.add(kd.fi.v2.fah.utils.DataModelUtils.getNumber(group.getNumber()).toLowerCase());
        }
        java.util.Set<String> numbers = new java.util.HashSet<>();
        for (kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection group : model) {
            for (kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg field : group) {
                String number = field.getNumber();
                String where = String.format(ResManager.loadKDString("分组“%1$s”第%2$s行：", "ExtDataModelUtils_4",
                    "fi-ai-formplugin", new Object[0]), group.getName(), field.getSeq() + 1);
                if (number == null || number.isEmpty()) {
                    errors.add(where + ResManager.loadKDString("字段编码不能为空。", "ExtDataModelUtils_5", "fi-ai-formplugin", new Object[0]));
                    continue;
                }
                if (!numbers.add(number.toLowerCase()) || groupNumbers.contains(number.toLowerCase())) {
                    errors.add(where + String.format(ResManager.loadKDString("字段编码“%s”重复。", "ExtDataModelUtils_6",
                        "fi-ai-formplugin", new Object[0]), number));
                }
                if (field.getName() == null || field.getName().isEmpty()) {
                    errors.add(where + ResManager.loadKDString("字段名称不能为空。", "ExtDataModelUtils_7", "fi-ai-formplugin", new Object[0]));
                }
                if (field.getDataType() == null) {
                    errors.add(where + ResManager.loadKDString("请选择字段类型。", "ExtDataModelUtils_8", "fi-ai-formplugin", new Object[0]));
                } else if (field.getDataType() == kd.fi.v2.fah.constant.enums.DataValueTypeEnum.BaseProp
                        && (field.getRefBaseProp() == null || field.getRefBaseProp().isEmpty())) {
                    errors.add(where + ResManager.loadKDString("请填写基础资料。", "ExtDataModelUtils_9", "fi-ai-formplugin", new Object[0]));
                } else if (field.getDataType() == kd.fi.v2.fah.constant.enums.DataValueTypeEnum.AssistProp && field.getRefAssistProp() == null) {
                    errors.add(where + ResManager.loadKDString("请填写辅助基础资料。", "ExtDataModelUtils_10", "fi-ai-formplugin", new Object[0]));
                }
            }
        }
        return errors;
    }
}
