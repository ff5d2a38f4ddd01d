/*
 * Lets the user pick a mapping group and, for each input parameter of that group's mappings,
 * choose either a source-bill field or an event-rule reference field, then returns the choices to
 * the parent form. On open, afterCreateNewData reads a Base64 value set from the "dynFldVal"
 * custom parameter, sets the group, rebuilds the entry rows through setMappingEntity and restores
 * each row's saved choice. propertyChanged keeps the bill field and reference field of a row from
 * both being filled, and records which one was used in the value-set type. On OK,
 * validateMappingData runs first, then returnData serializes the rows back into the same Base64
 * form and closes the view. The reference entity derived from the "sourcePageField" custom
 * parameter decides which groups the F7 picker offers and which structure rows become entry rows.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.event.DataFieldEnum;
import kd.fi.v2.fah.dao.event.FahEventRuleDao;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetEntry;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;

public class FahDynFieldValSetMappingEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String MAPPING = "mapping";
    private static final String MAPPING_GROUP = "mappinggroup";
    private static final String MAPPING_TARGET = "mappingtarget";
    private static final String MAPPING_PARAM = "mappingparam";
    private static final String MAPPING_PARAM_NUMBER = "mappingparamnumber";

    private static final String DATA_TYPE = "paramdatatype";
    private static final String PARAM_REFPROP = "paramrefprop";
    /**
     * Entry-row field keys: BILLFIELD holds the chosen field path and BILLFIELD_DESC its display
     * name, which is also registered as a clickable control that opens the field tree.
     */
    private static final String BILLFIELD = "billfiled";
    private static final String BILLFIELD_DESC = "billfielddesc";
    private static final String VALSET_TYPE = "valsettype";
    private static final String MAPPING_ENTITY = "mappingentity";
    private static final String REFERENCE_FIELD = "referencefield";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_BTNOK, KEY_BTNCANCEL, BILLFIELD_DESC);

        BasedataEdit mappingGroup = this.getView().getControl(MAPPING_GROUP);
        mappingGroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parameter carries a Base64-serialized DynamicExtractFieldValueSet in the same form
        // returnData produces, so reopening the form restores earlier edits.
        String dynFldVal = (String) this.getView().getFormShowParameter().getCustomParam("dynFldVal");
        if (StringUtils.isNotBlank(dynFldVal)) {
            DynamicExtractFieldValueSet valueSet = SerializationUtils.deSerializeFromBase64(dynFldVal);
            List<DynamicExtractFieldValueSetEntry> fieldValueSetEntry = valueSet.getFieldValueSetEntry();
            if (null == fieldValueSetEntry || fieldValueSetEntry.isEmpty()) {
                return;
            }
            // Saved entries are indexed by mapping id, then by param number; for a duplicate pair
            // the later entry wins. For example, (10,"a") and (10,"b") give {10: {a, b}}.
            Map<Long, Map<String, DynamicExtractFieldValueSetEntry>> valMap = new HashMap<>();
            for (DynamicExtractFieldValueSetEntry valueSetEntry : fieldValueSetEntry) {
                valMap.computeIfAbsent(valueSetEntry.getMappingId(), t -> new HashMap<>())
                        .put(valueSetEntry.getParam(), valueSetEntry);
            }
            // Without a saved group id nothing is restored, because the rows to restore into only
            // exist once a group is set.
            Long mappingGroupId = valueSet.getMappingGroupId();
            if (null == mappingGroupId || 0L == mappingGroupId) {
                return;
            }

            getModel().setValue(MAPPING_GROUP, mappingGroupId);
            // Called directly so that the rows exist before the loop below matches saved entries
            // onto them.
            setMappingEntity();

            DynamicObjectCollection mappingEntity = this.getModel().getEntryEntity(MAPPING_ENTITY);

            String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourceBill");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            // Rows are matched by mapping id and param number, so rows with no saved entry stay
            // blank, and saved entries whose mapping or param no longer appears in the group are
            // dropped.
            for (DynamicObject row : mappingEntity) {
                Map<String, DynamicExtractFieldValueSetEntry> fieldInfo = valMap.get(row.getLong("mapping.id"));
                if (null == fieldInfo) {
                    continue;
                }
                DynamicExtractFieldValueSetEntry valueSetEntry = fieldInfo.get(row.getString(MAPPING_PARAM_NUMBER));
                if (null == valueSetEntry) {
                    continue;
                }
                ExtractTypeEnum getValueType = valueSetEntry.getGetValueType();
                // A missing value type is stored as an empty code, which returnData later maps
                // back through ExtractTypeEnum.getEnumByCode.
                row.set(VALSET_TYPE, null != getValueType ? getValueType.getCode() : "");
                if (ExtractTypeEnum.SOURCE_FIELD == getValueType) {
                    String textValue = valueSetEntry.getTextValue();
                    row.set(BILLFIELD, textValue);
                    // Only the field path is saved, so the display name is rebuilt from the source
                    // bill's metadata.
                    row.set(BILLFIELD_DESC, FahAcctRuleUtils.getFieldLongName(textValue, mainEntityType));
                } else if (ExtractTypeEnum.REFERENCE_FIELD == getValueType) {
                    String textValue = valueSetEntry.getTextValue();
                    // The stored text is the combo value, the dynExtFldValSetId string that
                    // setMappingEntity assigned when it built the reference-field items.
                    row.set(REFERENCE_FIELD, textValue);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        // Only the first change in the set is read, and its row index addresses the entry row
        // whose type is updated.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();

        switch (prop.getName()) {
            case MAPPING_GROUP:
                setMappingEntity();
                break;
            case BILLFIELD_DESC:
                // Clearing the description also clears the field path; a non-blank description
                // marks the row as a source-field value.
                if (StringUtils.isBlank(newValue)) {
                    getModel().setValue(BILLFIELD, "");
                } else {
                    getModel().setValue(VALSET_TYPE, ExtractTypeEnum.SOURCE_FIELD.getCode(), rowIndex);
                }
                // When both sources are filled, the reference field is cleared. The resulting
                // REFERENCE_FIELD change has a blank value, so it neither sets the type nor clears
                // the description again.
                if (StringUtils.isNotEmpty((String) getModel().getValue(BILLFIELD_DESC))
                        && StringUtils.isNotEmpty((String) getModel().getValue(REFERENCE_FIELD))) {
                    getModel().setValue(REFERENCE_FIELD, "");
                }
                break;
            case REFERENCE_FIELD:
                if (StringUtils.isNotBlank(newValue)) {
                    getModel().setValue(VALSET_TYPE, ExtractTypeEnum.REFERENCE_FIELD.getCode(), rowIndex);
                }
                // Mirror of the bill-field case: a filled reference field wins and the description
                // is cleared, with the same stop after one round.
                if (StringUtils.isNotEmpty((String) getModel().getValue(REFERENCE_FIELD))
                        && StringUtils.isNotEmpty((String) getModel().getValue(BILLFIELD_DESC))) {
                    getModel().setValue(BILLFIELD_DESC, "");
                }
                break;
            default:
                break;
        }
    }

    private void setMappingEntity() {
        // Rows are cleared first, so changing or clearing the group never leaves rows from the
        // previous group.
        getModel().deleteEntryData(MAPPING_ENTITY);

        DynamicObject group = (DynamicObject) getModel().getValue(MAPPING_GROUP);
        if (null == group) {
            return;
        }
        // Loads every mapping of the selected group together with the id of the structure it uses.
        QFilter qFilter = new QFilter("group.id", "=", group.getLong("id"));
        DynamicObjectCollection valMap = QueryServiceHelper.query("fah_valmap_typenew",
                "id,struc.id", qFilter.toArray());
        if (valMap.isEmpty()) {
            return;
        }

        // Without a recognized source page field no rows are built, and this early return, like
        // those above, also skips the reference-field combo setup below.
        String refEntity = getMappingType();
        if (null == refEntity) {
            return;
        }

        // Structure ids are longs joined into the IN list, e.g. 101 and 102 give "101,102".
        String joinIds = StringUtils.join(valMap.stream().map(t -> t.getLong("struc.id")).toArray(), ",");
        // Keeps only structures that have a usage-0 row referencing refEntity. From those it
        // returns every usage-1 row, which becomes an input parameter, and the usage-0 rows for
        // that entity, which form the target description. Rows come ordered by structure id, then
        // by sequence.
        String queryStrucSql = "select fid,fattnum,fattname,frefentity,fattdatatype,freftypeid,ffieldusagetype from "
                + "t_fah_flex_struc where (ffieldusagetype = 1 or (ffieldusagetype = 0 and frefentity=?)) and "
                + "fid in (select fid from t_fah_flex_struc where ffieldusagetype = 0 and frefentity = ? and fid"
                + " in (" + joinIds + ")) order by fid,fseq;";

        Map<Long, List<Map<String, Object>>> strucMap = new HashMap<>();
        Map<Long, String> targetMap = new HashMap<>();

        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.v2.fah.formplugin.eventcenter.FahDynFieldValSetMappingEdit",
                FAHCommonConstant.FI, queryStrucSql, new Object[] {refEntity, refEntity})) {
            for (Row row : queryDataSet) {
                // Keys are entry field names, so the loop further down can set each value straight
                // into the row; the LinkedHashMap keeps their order.
                Map<String, Object> fieldInfo = new LinkedHashMap<>(4);
                String fieldusagetype = row.getString("ffieldusagetype");
                if ("1".equals(fieldusagetype)) {
                    fieldInfo.put(MAPPING_PARAM, row.getString("fattname"));
                    fieldInfo.put(MAPPING_PARAM_NUMBER, row.getString("fattnum"));
                    fieldInfo.put(DATA_TYPE, row.getString("fattdatatype"));

                    // Which column feeds PARAM_REFPROP depends on the data type: BaseProp takes
                    // frefentity, while AssistProp and Kingdee_AcctAssistDim take freftypeid.
                    // Other types get no PARAM_REFPROP key.
                    DataValueTypeEnum dataType = DataValueTypeEnum.getEnum(row.getString("fattdatatype"));
                    if (DataValueTypeEnum.BaseProp == dataType) {
                        fieldInfo.put(PARAM_REFPROP, row.getString("frefentity"));
                    } else if (DataValueTypeEnum.AssistProp == dataType) {
                        fieldInfo.put(PARAM_REFPROP, row.getString("freftypeid"));
                    } else if (DataValueTypeEnum.Kingdee_AcctAssistDim == dataType) {
                        fieldInfo.put(PARAM_REFPROP, row.getString("freftypeid"));
                    }

                    strucMap.computeIfAbsent(row.getLong("fid"), t -> new ArrayList<>()).add(fieldInfo);
                } else if ("0".equals(fieldusagetype)) {
                    // Target names of one structure are joined with commas in sequence order, e.g.
                    // "A" then "B" give "A,B".
                    String mappingTarget = targetMap.get(row.getLong("fid"));
                    if (null == mappingTarget) {
                        targetMap.put(row.getLong("fid"), row.getString("fattname"));
                    } else {
                        targetMap.put(row.getLong("fid"), mappingTarget + "," + row.getString("fattname"));
                    }
                }
            }
        }

        // If no structure yields input parameters, MAPPING_TARGET is not written.
        if (!strucMap.isEmpty()) {
            StringBuilder tagGetBuilder = new StringBuilder();
            // Mappings are walked in query order, and each input parameter of a mapping's
            // structure becomes one entry row, so two mappings sharing a structure each get their
            // own rows.
            for (DynamicObject mapping : valMap) {
                List<Map<String, Object>> inputFields = strucMap.get(mapping.getLong("struc.id"));
                if (null != inputFields && !inputFields.isEmpty()) {
                    for (int i = 0; i < inputFields.size(); ++i) {
                        Map<String, Object> inputField = inputFields.get(i);
                        int rowIndex = getModel().createNewEntryRow(MAPPING_ENTITY);
                        // The mapping display is set only on the first row of each mapping, while
                        // MAPPING is set on every row, which returnData and afterCreateNewData
                        // read.
                        if (i == 0) {
                            getModel().setValue("mappingdisplay", mapping.getLong("id"), rowIndex);
                        }
                        getModel().setValue(MAPPING, mapping.getLong("id"), rowIndex);
                        for (Map.Entry<String, Object> entry : inputField.entrySet()) {
                            getModel().setValue(entry.getKey(), entry.getValue(), rowIndex);
                        }
                    }
                }
                // Target descriptions of all mappings are joined with commas, and repeats are
                // kept.
                String targetDesc = targetMap.get(mapping.getLong("struc.id"));
                if (null != targetDesc) {
                    if (tagGetBuilder.length() > 0) {
                        tagGetBuilder.append(',');
                    }
                    tagGetBuilder.append(targetDesc);
                }
            }
            getModel().setValue(MAPPING_TARGET, tagGetBuilder.toString());
        }

        // The optional "dyn_param" map carries the event rule id, rule line id and line name used
        // to list reference fields.
        String customParam = (String) getView().getFormShowParameter().getCustomParam("dyn_param");
        List<ComboItem> items = null;
        if (null != customParam) {
            Map<String, Object> param = SerializationUtils.deSerializeFromBase64(customParam);
            Long evRuleId = (Long) param.get("EVT_RULE_ID");
            Long evRuleLineId = (Long) param.get("EVT_RULE_LINE_ID");
            List<EvtReferenceFieldDto> fieldDtos = FahEventRuleDao.queryReferenceFieldByEvtRule(evRuleId, evRuleLineId);
            if (!fieldDtos.isEmpty()) {
                String evRuleLineName = (String) param.get("EVT_RULE_LINE_NAME");
                items = new ArrayList<>(fieldDtos.size());
                Map<String, String> referenceFieldMap = new HashMap<>(fieldDtos.size());
                for (EvtReferenceFieldDto fieldDto : fieldDtos) {
                    ComboItem comboItem = new ComboItem();
                    String captionPrefix;
                    // A zero event line id means the field belongs to the rule header, so the
                    // caption gets the localized header prefix; other fields get the current line
                    // name. A caption reads as "prefix.fieldName".
                    if (fieldDto.getEvtLineId() == 0L) {
                        captionPrefix = ResManager.loadKDString("基本信息", "FahDynFieldValSetDetailEdit_5", "fi-ai-formplugin", new Object[0]);
                    } else {
                        captionPrefix = evRuleLineName;
                    }
                    String captionName = captionPrefix + "." + fieldDto.getFieldName();
                    String captionValue = String.valueOf(fieldDto.getDynExtFldValSetId());
                    comboItem.setCaption(new LocaleString(captionName));
                    comboItem.setValue(captionValue);
                    items.add(comboItem);
                    referenceFieldMap.put(captionValue, captionName);
                }
                // Caches value-to-caption pairs, serialized to Base64, under "referenceFieldMap".
                getPageCache().put("referenceFieldMap", SerializationUtils.serializeToBase64(referenceFieldMap));
            }
        }
        // Items stay null when there is no "dyn_param" or the rule has no reference fields, and
        // that null is passed to the combo.
        ComboEdit comboEdit = ((ComboEdit) this.getView().getControl(REFERENCE_FIELD));
        comboEdit.setComboItems(items);

    }

    /**
     * Maps the calling page field to the reference entity: "account", "assgrp", and either
     * cash-flow field. Any other value gives null, which setMappingEntity and beforeF7Select each
     * treat as no match.
     */
    private String getMappingType() {
        String sourcePageField = (String) this.getView().getFormShowParameter().getCustomParam("sourcePageField");
        String refEntity = null;
        if ("account".equals(sourcePageField)) {
            refEntity = "bd_accountview";
        } else if ("assgrp".equals(sourcePageField)) {
            refEntity = "bd_asstacttype";
        } else if ("cashflowitem".equals(sourcePageField)
                || "cashflowsupitem".equals(sourcePageField)) {
            refEntity = "gl_cashflowitem";
        }
        return refEntity;
    }

    /**
     * Returns the first localized error text, or null when valid. A row passes if either the field
     * path or the reference field is non-blank, and an empty entry passes once a group is set.
     */
    private String validateMappingData() {
        if (null == getModel().getValue(MAPPING_GROUP)) {
            return ResManager.loadKDString("请选择映射关系分组。", "FahDynFieldValSetMappingEdit_0", "fi-ai-formplugin", new Object[0]);
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(MAPPING_ENTITY);
        for (DynamicObject entry : entryEntity) {
            if (StringUtils.isBlank(entry.get(BILLFIELD)) && StringUtils.isBlank(entry.get(REFERENCE_FIELD))) {
                return ResManager.loadKDString("取字段值和参考字段不能都为空，请检查映射配置。",
                        "FahDynFieldValSetMappingEdit_1", "fi-ai-formplugin", new Object[0]);
            }
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        switch (ctlSource.getKey()) {
            case KEY_BTNCANCEL:
                this.getView().close();
                break;
            case KEY_BTNOK:
                // An error keeps the form open with a tip; only a clean check reaches returnData,
                // which closes the view.
                String message = validateMappingData();
                if (!StringUtils.isEmpty(message)) {
                    this.getView().showTipNotification(message);
                    return;
                }
                returnData();
                break;
            case BILLFIELD_DESC:
                showBillFieldTree();
                break;
            default:
                break;
        }
    }

    private void showBillFieldTree() {
        // Opens the field tree of the source bill as a modal form, passing the bill type, entry
        // number and parameter type hints as a JSON "param".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_billfieldtree");

        Map<String, Object> param = new HashMap<>(4);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String sourceBill = (String) parameter.getCustomParam("sourceBill");
        String entryNumber = (String) parameter.getCustomParam("entryNumber");
        param.put("entityType", sourceBill);
        param.put("entryNumber", entryNumber);

        IDataModel model = getModel();
        String dataType = (String) model.getValue(DATA_TYPE);
        // The row's data type must be a numeric string, because Byte.valueOf throws
        // NumberFormatException on null or non-numeric input.
        DataValueTypeEnum dataTypeEnum = DataValueTypeEnum.getEnum(Byte.valueOf(dataType));
        // 值集类型不构建取值参数
        if (DataValueTypeEnum.FahValueSet != dataTypeEnum) {
            Object refProp = model.getValue(PARAM_REFPROP);

            // For an assist dimension with a ref prop, the param map is replaced by one built from
            // the bd_asstacttype record. If no record is found, the map keeps only the entity type
            // and entry number.
            if (DataValueTypeEnum.Kingdee_AcctAssistDim == dataTypeEnum && null != refProp) {
                DynamicObject asst = QueryServiceHelper.queryOne("bd_asstacttype",
                        "valuetype,valuesource.id,assistanttype.id",
                        new QFilter("id", "=", Long.parseLong(refProp.toString())).toArray());
                if (null != asst) {
                    param = ExtractFieldUtils.buildTreeParamOfAsst(asst, sourceBill, entryNumber);
                }
            } else {
                // Other types pass the Java class for the data type and the raw ref prop as the
                // base prop type.
                Class<?> type = DataFieldEnum.getDataType(Byte.valueOf(dataType));
                param.put("dataType", type);
                param.put("basePropType", refProp);
            }
        }

        showParameter.setCustomParam("param", JSON.toJSONString(param));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id BILLFIELD_DESC routes the tree's result into closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, BILLFIELD_DESC));
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (null == closedCallBackEvent) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if (BILLFIELD_DESC.equals(actionId)) {
            // The tree returns a String array with the field path at index 0 and its display name
            // at index 1. A null array, such as a cancelled tree, leaves the row untouched.
            String[] returnDataField = (String[]) closedCallBackEvent.getReturnData();
            if (null != returnDataField) {
                getModel().setValue(BILLFIELD, returnDataField[0]);
                getModel().setValue(BILLFIELD_DESC, returnDataField[1]);
            }
        }
    }

    private void returnData() {
        IDataModel model = this.getModel();
        // Builds the DynamicExtractFieldValueSet from the current rows; with no group selected,
        // the description stays "" and no group id is set.
        Map<String, Object> result = new HashMap<>(3);
        DynamicObject group = (DynamicObject) model.getValue(MAPPING_GROUP);
        DynamicExtractFieldValueSet fieldValue = new DynamicExtractFieldValueSet();
        String desc = "";
        if (null != group) {
            desc = group.getString("name");
            fieldValue.setMappingGroupId(group.getLong("id"));
        }

        DynamicObjectCollection mappingEntity = model.getEntryEntity(MAPPING_ENTITY);
        List<DynamicExtractFieldValueSetEntry> fieldValueSetEntry = new ArrayList<>(mappingEntity.size());
        if (!mappingEntity.isEmpty()) {
            // Fresh entry ids are generated on each OK, one per row, so entry ids are not carried
            // over from the value set that was passed in.
            long[] ids = DBServiceHelper.genLongIds("t_fah_dynextfld_mapen", mappingEntity.size());
            for (int i = 0; i < mappingEntity.size(); ++i) {
                DynamicExtractFieldValueSetEntry mappingField = new DynamicExtractFieldValueSetEntry();
                mappingField.setEntryId(ids[i]);
                DynamicObject mapping = (DynamicObject) getModel().getValue(MAPPING, i);
                if (null != mapping) {
                    mappingField.setMappingId(mapping.getLong("id"));
                }
                // The sequence is the zero-based row position, e.g. the third row gets 2.
                mappingField.setSeq(i);
                DynamicObject row = (DynamicObject) mappingEntity.get(i);
                String valSetType = row.getString(VALSET_TYPE);
                // Rows whose type code matches neither source field nor reference field get no
                // text value and no bill type.
                ExtractTypeEnum getValueType = ExtractTypeEnum.getEnumByCode(valSetType);
                mappingField.setGetValueType(getValueType);
                String dataType = row.getString(DATA_TYPE);
                if (StringUtils.isNotBlank(dataType)) {
                    mappingField.setParamDataType(DataValueTypeEnum.getEnum(dataType));
                }
                mappingField.setParam(row.getString(MAPPING_PARAM_NUMBER));
                if (getValueType == ExtractTypeEnum.SOURCE_FIELD) {
                    mappingField.setTextValue(row.getString(BILLFIELD));
                    String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourceBill");
                    mappingField.setBillType(sourceBill);
                } else if (getValueType == ExtractTypeEnum.REFERENCE_FIELD) {
                    mappingField.setTextValue(row.getString(REFERENCE_FIELD));
                    String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourceBill");
                    mappingField.setBillType(sourceBill);
                }
                fieldValueSetEntry.add(mappingField);
            }
        }
        fieldValue.setFieldValueSetEntry(fieldValueSetEntry);

        // "dynFldVal" uses the same Base64 form that afterCreateNewData reads, and "dynFldDesc"
        // carries the group name.
        result.put("dynFldVal", SerializationUtils.serializeToBase64(fieldValue));
        result.put("dynFldDesc", desc);
        getView().returnDataToParent(result);
        getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter filterParam = showParameter.getListFilterParameter();
        BasedataEdit edit = (BasedataEdit) e.getSource();
        if (MAPPING_GROUP.equals(edit.getKey())) {
            // Offers only groups that own a mapping whose structure has a usage-0 row referencing
            // the page's entity. With an unknown page field the id set is empty.
            String refEntity = getMappingType();
            Set<Long> groupIds;
            if (null != refEntity) {
                String querySql = "select fgroupid from t_fah_valmap_type where fstrucid in (select distinct fid from "
                        + "t_fah_flex_struc where ffieldusagetype =0 and frefentity = ?)";
                groupIds = DB.query(FAHCommonConstant.FI, querySql, new Object[] {refEntity}, resultSet -> {
                    Set<Long> groupidSet = new HashSet<>(4);
                    while (resultSet.next()) {
                        groupidSet.add(resultSet.getLong("fgroupid"));
                    }
                    return groupidSet;
                });
            } else {
                groupIds = Collections.emptySet();
            }

            // Candidates must also sit directly under the fixed accounting-purpose parent group.
            QFilter groupFilter = new QFilter("id", "in", groupIds)
                    .and(new QFilter("parent", "=", FAHCommonConstant.GROUP_ACCOUNTING_PURPOSES));

            filterParam.getQFilters().add(groupFilter);
            // The tree filter also lets the parent node itself through, so the allowed groups have
            // a root to hang under.
            showParameter.getTreeFilterParameter().getQFilters()
                    .add(groupFilter.copy().or(new QFilter("id", "=", FAHCommonConstant.GROUP_ACCOUNTING_PURPOSES)));

        }
    }
}
