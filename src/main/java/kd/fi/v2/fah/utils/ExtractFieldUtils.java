package kd.fi.v2.fah.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;

/**
 * Dynamic extract fields. A field of a page (sourcepage, number) whose value is got dynamically
 * has a configuration (fah_dyn_extfld_cfg): the data type of its value (datatype, a
 * DataValueTypeEnum code) and, for base data, the base data entity (baseprop). Its value settings
 * are stored in fah_dyn_extfld_val.
 */
public class ExtractFieldUtils {
    private static final String FIELD_CFG = "fah_dyn_extfld_cfg";
    private static final String FIELD_VALUE = "fah_dyn_extfld_val";
    /** The form that sets the value of a configured field, branch by branch. */
    private static final String VALUE_SET_FORM = "fah_dyn_extfld_set";

    /** The form that sets the value of the field of the page, or null when the field has no configuration. */
    public static String getFormIdBySourcePageAndField(String sourcePage, String sourceField) {
        return loadFieldCfg(sourcePage, sourceField) == null ? null : VALUE_SET_FORM;
    }

    private static DynamicObject loadFieldCfg(String sourcePage, String sourceField) {
        QFilter filter = new QFilter("sourcepage", "=", sourcePage).and(new QFilter("number", "=", sourceField));
        return QueryServiceHelper.queryOne(FIELD_CFG, "id,number,datatype,baseprop", new QFilter[]{filter});
    }

    /**
     * The fields of the bill that can give the value of the configured field of the page: those
     * of the configured data type (and, for base data, of the configured base data), of the
     * header and of the entry when one is named. The value of an item is the field key, its
     * caption the field name, after the entry name for an entry field. Empty when the field has
     * no configuration or the bill is unknown.
     */
    public static List<ComboItem> getEntityFieldFromSourcePageAndField(String sourcePage, String sourceField,
            String billNumber, String entryNumber) {
        List<ComboItem> items = new ArrayList<>();
        DynamicObject cfg = loadFieldCfg(sourcePage, sourceField);
        if (cfg == null || StringUtils.isEmpty(billNumber)) {
            return items;
        }
        MainEntityType billType = EntityMetadataCache.getDataEntityType(billNumber);
        if (billType == null) {
            return items;
        }
        DataValueTypeEnum dataType = DataValueTypeEnum.getEnum(cfg.getString("datatype"));
        String baseProp = cfg.getString("baseprop");
        for (IDataEntityProperty prop : billType.getProperties()) {
            if (fits(prop, dataType, baseProp)) {
                items.add(new ComboItem(new LocaleString(prop.getDisplayName().getLocaleValue()), prop.getName()));
            }
        }
        if (StringUtils.isNotEmpty(entryNumber) && billType.getAllEntities().get(entryNumber) != null) {
            EntityType entryType = billType.getAllEntities().get(entryNumber);
            for (IDataEntityProperty prop : entryType.getProperties()) {
                if (fits(prop, dataType, baseProp)) {
                    items.add(new ComboItem(new LocaleString(entryType.getDisplayName().getLocaleValue() + "."
                        + prop.getDisplayName().getLocaleValue()), prop.getName()));
                }
            }
        }
        return items;
    }

    private static boolean fits(IDataEntityProperty prop, DataValueTypeEnum dataType, String baseProp) {
        if (dataType == null || dataTypeOf(prop) != dataType) {
            return false;
        }
        return dataType != DataValueTypeEnum.BaseProp || StringUtils.isEmpty(baseProp)
            || baseProp.equals(((BasedataProp) prop).getBaseEntityId());
    }

    /** The data type of the values of a field; null for an entry or a field of no such type. */
    public static DataValueTypeEnum dataTypeOf(IDataEntityProperty prop) {
        if (prop instanceof EntryProp || ((DynamicProperty) prop).getItemType() != null) {
            return null;
        }
        if (prop instanceof BasedataProp) {
            return DataValueTypeEnum.BaseProp;
        }
        if (prop instanceof ComboProp) {
            return DataValueTypeEnum.Combo;
        }
        Class<?> type = prop.getPropertyType();
        if (type == Boolean.class || type == boolean.class) {
            return DataValueTypeEnum.Bool;
        }
        if (type == Date.class) {
            return DataValueTypeEnum.Date;
        }
        if (type == BigDecimal.class) {
            return DataValueTypeEnum.Decimal;
        }
        if (type == Integer.class || type == Long.class || type == int.class || type == long.class) {
            return DataValueTypeEnum.Int;
        }
        if (type == String.class || type == LocaleString.class) {
            return DataValueTypeEnum.String;
        }
        return null;
    }

    /**
     * The stored value setting with the id (its branch id), or null when there is none. A setting
     * is stored one row per branch (branchid, branchseq); a row may hold the whole branch
     * serialized (data), or only its columns.
     */
    public static DynamicExtractFieldValueSetData loadDynamicExtractFieldValueSetData(Long id) {
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(FIELD_VALUE, VALUE_FIELDS,
            new QFilter[]{new QFilter("branchid", "=", id)}, "branchseq");
        if (rows.isEmpty()) {
            rows = QueryServiceHelper.query(FIELD_VALUE, VALUE_FIELDS, new QFilter[]{new QFilter("id", "=", id)}, "branchseq");
        }
        if (rows.isEmpty()) {
            return null;
        }
        return toData(id, rows);
    }

    /** The stored value settings of the rule (or page) ruleId, in the order they were stored. */
    public static List<DynamicExtractFieldValueSetData> loadDynamicExtractFieldValueSetDatas(Long ruleId) {
        java.util.Map<Long, List<DynamicObject>> byBranch = new java.util.LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(FIELD_VALUE, VALUE_FIELDS,
            new QFilter[]{new QFilter("ruleid", "=", ruleId)}, "branchid,branchseq")) {
            long branchId = row.getLong("branchid") != 0L ? row.getLong("branchid") : row.getLong("id");
            byBranch.computeIfAbsent(branchId, k -> new ArrayList<>()).add(row);
        }
        List<DynamicExtractFieldValueSetData> out = new ArrayList<>(byBranch.size());
        for (java.util.Map.Entry<Long, List<DynamicObject>> e : byBranch.entrySet()) {
            out.add(toData(e.getKey(), e.getValue()));
        }
        return out;
    }

    private static final String VALUE_FIELDS = "id,branchid,ruleid,branchseq,getvaluetype,textvalue,showname,expressionvalue,data";

    private static DynamicExtractFieldValueSetData toData(Long id, List<DynamicObject> rows) {
        List<DynamicExtractFieldValueSet> valueSets = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            String data = row.getString("data");
            if (StringUtils.isNotEmpty(data)) {
                valueSets.add(kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(data));
                continue;
            }
            DynamicExtractFieldValueSet valueSet = new DynamicExtractFieldValueSet();
            valueSet.setId(row.getLong("id"));
            valueSet.setRuleId(row.getLong("ruleid"));
            valueSet.setBranchSeq(row.getInt("branchseq"));
            valueSet.setGetValueType(kd.fi.v2.fah.constant.enums.ExtractTypeEnum.getEnumByCode(row.getString("getvaluetype")));
            valueSet.setTextValue(row.getString("textvalue"));
            valueSet.setShowName(row.getString("showname"));
            valueSet.setExpressionValue(row.getString("expressionvalue"));
            valueSets.add(valueSet);
        }
        DynamicExtractFieldValueSetData data = new DynamicExtractFieldValueSetData();
        data.setBranchId(id);
        data.setMultiBranch(valueSets.size() > 1);
        data.setFieldValueSetList(valueSets);
        return data;
    }

    /**
     * Stores the value settings, one row per branch: its ids, how the value is got and the text
     * of the value (so other settings can be found by them), and the branch itself serialized.
     */
    public static void saveExtractFieldValueSet(List<DynamicExtractFieldValueSetData> datas) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicExtractFieldValueSetData data : datas) {
            List<DynamicExtractFieldValueSet> branches = data.getFieldValueSetList();
            Long branchId = data.getBranchId() != null && data.getBranchId() != 0L ? data.getBranchId()
                : branches != null && !branches.isEmpty() && branches.get(0).getId() != null
                    && branches.get(0).getId() != 0L ? branches.get(0).getId()
                : kd.bos.servicehelper.DBServiceHelper.genLongIds(FIELD_VALUE, 1)[0];
            data.setBranchId(branchId);
            for (int i = 0; branches != null && i < branches.size(); i++) {
                DynamicExtractFieldValueSet branch = branches.get(i);
                DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(FIELD_VALUE);
                Long id = branch.getId() != null && branch.getId() != 0L ? branch.getId()
                    : i == 0 ? branchId
                    : kd.bos.servicehelper.DBServiceHelper.genLongIds(FIELD_VALUE, 1)[0];
                row.set("id", id);
                row.set("branchid", branchId);
                row.set("ruleid", branch.getRuleId());
                row.set("branchseq", i);
                row.set("getvaluetype", branch.getGetValueType() == null ? null : String.valueOf(branch.getGetValueType().getCode()));
                row.set("textvalue", branch.getTextValue());
                row.set("showname", branch.getShowName());
                row.set("expressionvalue", branch.getExpressionValue());
                row.set("data", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(branch));
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The field tree parameter for picking the source field of a business dimension's value: the
     * bill and entry, and the kind of field the dimension's data type takes ("1" base data of
     * basePropNumber, "2" assistant data, otherwise text).
     */
    public static java.util.Map<String, Object> buildTreeParam(String basePropNumber, String dataType, String sourcePage,
            String sourceField, String sourceBill, String entryNumber) {
        java.util.Map<String, Object> param = new java.util.HashMap<>(6);
        param.put("sourcePage", sourcePage);
        param.put("sourcePageField", sourceField);
        param.put("entityType", sourceBill);
        param.put("entryNumber", entryNumber);
        if ("1".equals(dataType) || "2".equals(dataType)) {
            param.put("dataType", kd.bos.entity.property.BasedataProp.class.getName());
            if ("1".equals(dataType) && StringUtils.isNotEmpty(basePropNumber)) {
                param.put("basePropType", basePropNumber);
            }
        } else {
            param.put("dataType", kd.bos.entity.property.TextProp.class.getName());
        }
        return param;
    }

    /**
     * The field tree parameter for picking the source field of an accounting dimension's value:
     * the bill and entry to show, and the data type (and base data entity) the dimension takes
     * ("valuetype" and "valuesource" of the dimension row).
     */
    public static java.util.Map<String, Object> buildTreeParamOfAsst(DynamicObject asstact, String sourceBill, String entryNumber) {
        java.util.Map<String, Object> param = new java.util.HashMap<>();
        param.put("sourcePage", "fah_asstact_set");
        param.put("entityType", sourceBill);
        param.put("entryNumber", entryNumber);
        param.put("maxLevel", 2);
        if (asstact != null) {
            DataValueTypeEnum dataType = DataValueTypeEnum.getEnumByAsstActType(asstact.getString("valuetype"));
            if (dataType != null) {
                param.put("dataType", dataType.getCodeString());
            }
            if (StringUtils.isNotEmpty(asstact.getString("valuesource.id"))) {
                param.put("baseEntity", asstact.getString("valuesource.id"));
            }
        }
        return param;
    }

    /**
     * The configuration of the field of the page, with the ways of getting its value it enables
     * (enablefunction: ExtractModeEnum codes joined by "|"); null when there is none.
     */
    public static kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldCfg loadDynamicExtractFieldCfg(String sourcePage, String sourceField) {
        QFilter filter = new QFilter("sourcepage", "=", sourcePage).and(new QFilter("number", "=", sourceField));
        DynamicObject row = QueryServiceHelper.queryOne(FIELD_CFG,
            "id,sourcepage,sourcefield,name,datatype,baseprop,assistprop,enablefunction", new QFilter[]{filter});
        if (row == null) {
            return null;
        }
        kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldCfg cfg = new kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldCfg();
        cfg.setId(row.getLong("id"));
        cfg.setSourcePage(row.getString("sourcepage"));
        cfg.setSourceField(row.getString("sourcefield"));
        cfg.setName(row.getString("name"));
        cfg.setOutputDataType(DataValueTypeEnum.getEnum(row.getString("datatype")));
        cfg.setBaseProp(row.getString("baseprop"));
        String assistProp = row.getString("assistprop");
        cfg.setAssistProp(StringUtils.isEmpty(assistProp) ? null : Long.valueOf(assistProp));
        for (String code : StringUtils.fastSplitEX(row.getString("enablefunction"), '|', true)) {
            kd.fi.v2.fah.constant.enums.ExtractModeEnum mode = kd.fi.v2.fah.constant.enums.ExtractModeEnum.getEnumByCode(Integer.parseInt(code));
            if (mode != null) {
                cfg.getEnableFunctions().add(mode);
            }
        }
        return cfg;
    }

    /**
     * The parameters of the field tree for picking the source bill field of the configured field:
     * the bill and entry, and the kind of field (dataType, a field class) and base data
     * (basePropType) that fit the field's value.
     */
    public static java.util.Map<String, Object> buildTreeParam(String sourcePage, String sourceField, String sourceBill, String entryNumber) {
        java.util.Map<String, Object> param = new java.util.HashMap<>(4);
        param.put("entityType", sourceBill);
        param.put("entryNumber", entryNumber);
        kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldCfg cfg = loadDynamicExtractFieldCfg(sourcePage, sourceField);
        if (cfg != null && cfg.getOutputDataType() != null) {
            Class<?> fieldClass = kd.fi.v2.fah.constant.enums.event.DataFieldEnum.getDataType(cfg.getOutputDataType().getCode());
            if (fieldClass != null) {
                param.put("dataType", fieldClass.getName());
            }
            if (cfg.getOutputDataType() == DataValueTypeEnum.BaseProp && StringUtils.isNotEmpty(cfg.getBaseProp())) {
                param.put("basePropType", cfg.getBaseProp());
            }
        }
        return param;
    }
}
