/*
 * Validates an external data model's configuration and, when it passes, builds the form's entity
 * type from a new head object carrying the model's number and name. createDynamicForm runs check
 * first and stops at the first message check returns. check keeps one set of lower-cased numbers,
 * seeded with the last segment of each nested entry group's number. A field number equal to an
 * entry's or to another field's, ignoring case, is therefore rejected.
 */
package kd.fi.v2.fah.formbuilder.builder;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.formbuilder.DynamicFormConfig;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.utils.DataModelMetaUtils;

/**
 * Builds the form for the data of an external data model from its configuration. The model must
 * have fields, its field numbers must differ from each other and from its entries, and each base
 * data field must name its base data. The result: success, message, and the form's field count;
 * a failure is also recorded as an error of the form.
 */
public class DynamicFormModelBuilder {

    public static Map<String, Object> createDynamicForm(DynamicFormConfig config)
            throws InvocationTargetException, IllegalAccessException {
        Map<String, Object> result = new LinkedHashMap<>();
        String error = check(config.getDataModelCfg());
        if (error != null) {
            // The message is saved under this config's form number before it is returned.
            DataModelDaoImpl.saveErrorMeta(config.getFormNumber(), error);
            result.put("success", false);
            result.put("message", error);
            return result;
        }
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject("fah_ext_datamodel");
        head.set("number", config.getModelNumber());
        head.set("name", config.getModelName());
        MainEntityType type = DataModelMetaUtils.getEntityTypeForDyn(head, config.getDataModelCfg());
        result.put("success", true);
        result.put("formNumber", config.getFormNumber());
        // Reports one fewer than the entity type's property count.
        result.put("fieldCount", type.getProperties().size() - 1);
        return result;
    }

    private static String check(DataModelCfg cfg) {
        Set<String> numbers = new HashSet<>();
        for (DataModelFieldCollection group : cfg) {
            if (group.getGroupType() == DefaultDataFieldGroupEnum.ENTRY && group.getGroupLevel() > 0) {
                // Takes the text after the last '|', e.g. root|orders|lines gives lines. A number
                // without '|' is kept whole because lastIndexOf returns -1.
                numbers.add(group.getNumber().substring(group.getNumber().lastIndexOf('|') + 1).toLowerCase());
            }
        }
        int fields = 0;
        for (DataModelFieldCollection group : cfg) {
            for (DataModelFieldCfg field : group) {
                fields++;
                // A null number fails as a duplicate. Otherwise add returns false when the
                // lower-cased number is already in the set, so Amount after amount fails, as does
                // a field numbered like an entry.
                if (field.getNumber() == null || !numbers.add(field.getNumber().toLowerCase())) {
                    return String.format(ResManager.loadKDString("字段编码“%s”重复。", "DynamicFormModelBuilder_0",
                        "fi-ai-formplugin", new Object[0]), field.getNumber());
                }
                if (field.getDataType() == kd.fi.v2.fah.constant.enums.DataValueTypeEnum.BaseProp
                        && (field.getRefBaseProp() == null || field.getRefBaseProp().isEmpty())) {
                    return String.format(ResManager.loadKDString("字段“%s”未设置基础资料。", "DynamicFormModelBuilder_1",
                        "fi-ai-formplugin", new Object[0]), field.getNumber());
                }
            }
        }
        // Counted over all groups, so a model whose groups are all empty fails here.
        if (fields == 0) {
            return ResManager.loadKDString("模型没有字段。", "DynamicFormModelBuilder_2", "fi-ai-formplugin", new Object[0]);
        }
        return null;
    }
}
