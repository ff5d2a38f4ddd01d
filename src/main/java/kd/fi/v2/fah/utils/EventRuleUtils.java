package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;

/**
 * Helpers of the event rule pages.
 */
public class EventRuleUtils {

    /**
     * One combo item per field of the entity and of its entries (of the entities named in
     * entities only, when given): the value is the field key, after the entry key for an entry
     * field ("entryentity.amount"), the caption its name, after the entry's name. The data type of
     * each item's field is put in fieldDataTypeMap under the item's value; fields of no known data
     * type are left out.
     */
    public static List<ComboItem> createComboItems(MainEntityType mainEntityType, Map<String, DataValueTypeEnum> fieldDataTypeMap,
            Set<String> entities) {
        List<ComboItem> items = new ArrayList<>();
        if (mainEntityType == null) {
            return items;
        }
        for (Map.Entry<String, EntityType> entity : mainEntityType.getAllEntities().entrySet()) {
            if (entities != null && !entities.contains(entity.getKey())) {
                continue;
            }
            boolean head = entity.getValue() == mainEntityType;
            for (IDataEntityProperty prop : entity.getValue().getProperties()) {
                DataValueTypeEnum dataType = ExtractFieldUtils.dataTypeOf(prop);
                if (dataType == null || "id".equals(prop.getName()) || "seq".equals(prop.getName())) {
                    continue;
                }
                String value = head ? prop.getName() : entity.getKey() + "." + prop.getName();
                String caption = head ? prop.getDisplayName().getLocaleValue()
                    : entity.getValue().getDisplayName().getLocaleValue() + "." + prop.getDisplayName().getLocaleValue();
                items.add(new ComboItem(new LocaleString(caption), value));
                fieldDataTypeMap.put(value, dataType);
            }
        }
        return items;
    }

    /** The form that sets one value (no branches). */
    private static final String VALUE_DETAIL_FORM = "fah_dyn_extfld_setdetail";
    /** The form that sets a value branch by branch. */
    private static final String VALUE_SET_FORM = "fah_dyn_extfld_set";

    /**
     * Opens the value setting form of a dynamic extract field of a page (sourcePage, field),
     * prefilled with its setting (model, may be null); the result comes back to the plug-in's
     * closedCallBack under the field as action id, with "dynFldVal" and "dynFldDesc".
     */
    public static void showDynamicExtractFieldForm(kd.bos.form.IFormView view, Long sourcePageId,
            kd.bos.form.plugin.AbstractFormPlugin plugin, String sourcePage, String sourcePageField, String sourceBill,
            String entryNumber, kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData model) {
        showDynamicExtractFieldForm(view, sourcePageId, plugin, sourcePage, sourcePageField, sourceBill, entryNumber,
            model, false);
    }

    /**
     * As above; singleValue opens the form that sets one value, without branches, and its result
     * comes back under the field + "#".
     */
    public static void showDynamicExtractFieldForm(kd.bos.form.IFormView view, Long sourcePageId,
            kd.bos.form.plugin.AbstractFormPlugin plugin, String sourcePage, String sourcePageField, String sourceBill,
            String entryNumber, kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData model,
            boolean singleValue) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId(singleValue ? VALUE_DETAIL_FORM : VALUE_SET_FORM);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("sourcePage", sourcePage);
        parameter.setCustomParam("sourcePageId", sourcePageId);
        parameter.setCustomParam("sourcePageField", sourcePageField);
        parameter.setCustomParam("sourceBill", sourceBill);
        parameter.setCustomParam("entryNumber", entryNumber);
        if (model != null) {
            parameter.setCustomParam("SOURCE_MODEL", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(model));
        }
        // the opener's own tree and rule line parameters go on to the setting form
        kd.bos.form.FormShowParameter own = view.getFormShowParameter();
        for (String key : new String[]{"param", "dyn_param"}) {
            if (own.getCustomParam(key) != null) {
                parameter.setCustomParam(key, own.getCustomParam(key));
            }
        }
        // a single value comes back raw, under the field's key + "#", for the page to convert
        parameter.setCloseCallBack(new kd.bos.form.CloseCallBack(plugin, singleValue ? sourcePageField + "#" : sourcePageField));
        view.showForm(parameter);
    }

    /** The stored event rule with the id as its page keeps it; an empty model when there is none. */
    public static kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg loadEventRuleModel(Long id) {
        return generateEventRuleModelByDyn(kd.fi.v2.fah.dao.event.FahEventRuleCfgDAO.loadEventRuleDyn(id));
    }

    /**
     * The model of a stored event rule: its head fields, and the stored value settings of its
     * dynamic extract fields.
     */
    public static kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg generateEventRuleModelByDyn(
            kd.bos.dataentity.entity.DynamicObject rule) {
        kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg model = new kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg();
        if (rule == null) {
            return model;
        }
        model.setId(rule.getLong("id"));
        model.setNumber(rule.getString("number"));
        kd.bos.dataentity.entity.DynamicObject group = rule.getDynamicObject("group");
        model.setSourcePage(group == null ? null : group.getString("number"));
        model.setSourceEntry(rule.getString("sourceentry"));
        model.setBizOrgNum(rule.getString("bizorg"));
        kd.bos.dataentity.entity.DynamicObject eventClass = rule.getDynamicObject("eventclass");
        model.setEventClassId(eventClass == null ? null : eventClass.getLong("id"));
        kd.bos.dataentity.entity.DynamicObject eventType = rule.getDynamicObject("eventtype");
        model.setEventTypeId(eventType == null ? null : eventType.getLong("id"));
        model.setBizDateNum(rule.getString("bizdate"));
        model.setNeedAcct(rule.getBoolean("needacct"));
        model.setAcctDateNum(rule.getString("bookeddate"));
        model.getDynamicExtractFieldCfgs().addAll(ExtractFieldUtils.loadDynamicExtractFieldValueSetDatas(model.getId()));
        return model;
    }

    /**
     * The entity (the bill or one of its entries) that holds the first field of a field path of
     * the bill; the bill itself when the field is not found.
     */
    public static kd.bos.dataentity.metadata.IDataEntityType getFieldEntityTypeByField(String sourceBill, String fieldPath) {
        MainEntityType billType = kd.bos.entity.EntityMetadataCache.getDataEntityType(sourceBill);
        if (StringUtils.isEmpty(fieldPath)) {
            return billType;
        }
        IDataEntityProperty prop = billType.findProperty(fieldPath.split("\\.")[0]);
        return prop == null || prop.getParent() == null ? billType : prop.getParent();
    }

    /**
     * Appends the names of the entries from the bill down to the entity given, each followed by
     * ".", for the caption of a field of that entity; nothing for the bill's own fields.
     */
    public static void generateParentCaption(StringBuilder caption, kd.bos.dataentity.metadata.IDataEntityType entityType) {
        if (entityType == null || entityType instanceof MainEntityType) {
            return;
        }
        generateParentCaption(caption, entityType.getParent());
        caption.append(entityType.getDisplayName().getLocaleValue()).append('.');
    }

    /** As generateParentCaption, with the keys of the entries, for the value of a field. */
    public static void generateParentValue(StringBuilder value, kd.bos.dataentity.metadata.IDataEntityType entityType) {
        if (entityType == null || entityType instanceof MainEntityType) {
            return;
        }
        generateParentValue(value, entityType.getParent());
        value.append(entityType.getName()).append('.');
    }
}
