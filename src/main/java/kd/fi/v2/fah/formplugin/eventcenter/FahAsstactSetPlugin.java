/*
 * Edits a table of accounting-dimension rows, each with its own value-setting, and hands the
 * result back to the parent form. On open it decodes a Base64 value-set model passed by the parent
 * and groups the entries by group sequence, one table row per group. It fills each row's
 * dimension, value type, value source, display name and serialized data. Clicking a row's
 * value-setting cell opens a dynamic extract-field form, and its result comes back through
 * closedCallBack into the current row. OK checks the rows, renumbers them, merges every row's
 * entries into one model flagged as a dimension setting and returns it Base64-encoded.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.dao.event.FahEventRuleDao;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;

public class FahAsstactSetPlugin extends AbstractFormPlugin {

    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    /**
     * Serves three roles: the field holding the value-setting's display text, a clickable control
     * and the action id that routes the child form's result back to closedCallBack.
     */
    private static final String ASSGRP = "assgrp";
    /**
     * Holds the row's Base64-serialized DynamicExtractFieldValueSetData. OK reads this field, not
     * the display text in ASSGRP.
     */
    private static final String ASSGRPDATA = "assgrpdata";
    private static final String ENTRYENTITY = "entryentity";
    private static final String ASSTACT_ID = "asstactid";
    private static final String VALUE_TYPE = "valuetype";
    private static final String VALUE_SOURCE = "valuesource";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // ASSGRP is registered as a click target so the cell opens the value-setting form instead
        // of being typed into.
        this.addClickListeners(KEY_BTNOK, KEY_BTNCANCEL, ASSGRP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // SOURCE_MODEL is optional; when it is blank the entry is left exactly as the form created
        // it.
        String sourceModel = (String) this.getView().getFormShowParameter().getCustomParam("SOURCE_MODEL");
        if (!StringUtils.isBlank(sourceModel)) {
            DynamicExtractFieldValueSetData fieldValueSetData = (DynamicExtractFieldValueSetData) SerializationUtils.deSerializeFromBase64(sourceModel);
            List<DynamicExtractFieldValueSet> fieldValueSetList = fieldValueSetData.getFieldValueSetList();
            if (null == fieldValueSetList) {
                return;
            }

            // 按分组序号分组
            Map<Integer, List<DynamicExtractFieldValueSet>> asstactMap = new LinkedHashMap<>();
            for (DynamicExtractFieldValueSet fieldValueSet : fieldValueSetList) {
                asstactMap.computeIfAbsent(fieldValueSet.getGroupSeq(), t -> new ArrayList<>()).add(fieldValueSet);
            }

            // 构造父窗口传入的界面数据
            List<DynamicExtractFieldValueSetData> rows = new ArrayList<>(asstactMap.size());
            for (List<DynamicExtractFieldValueSet> row : asstactMap.values()) {
                // Each row copies the parent's branch id and multi-branch flag, so the data later
                // serialized into ASSGRPDATA stands alone.
                DynamicExtractFieldValueSetData rowData = new DynamicExtractFieldValueSetData();
                rowData.setBranchId(fieldValueSetData.getBranchId());
                rowData.setMultiBranch(fieldValueSetData.isMultiBranch());
                rowData.setFieldValueSetList(row);
                rows.add(rowData);
            }

            // 数据初始化
            if (!rows.isEmpty()) {
                // Existing rows are deleted only when at least one group was built.
                this.getModel().deleteEntryData(ENTRYENTITY);
                for (DynamicExtractFieldValueSetData data : rows) {
                    List<DynamicExtractFieldValueSet> valueSetList = data.getFieldValueSetList();
                    if (null == valueSetList || valueSetList.isEmpty()) {
                        return;
                    }

                    // 每组取第一个的核算维度ID
                    DynamicExtractFieldValueSet valueSet = valueSetList.get(0);
                    // The dimension id is read from the first entry only; the ids of the other
                    // entries in the group are not compared.
                    Long asstActId = valueSet.getAsstActId();

                    // 填充表体数据
                    int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY);
                    this.getModel().setValue(ASSTACT_ID, asstActId, rowIndex);

                    // 从下拉数据填充的数据
                    DynamicObject asstact = (DynamicObject) this.getModel().getValue(ASSTACT_ID, rowIndex);
                    if (null != asstact) {
                        this.getModel().setValue(VALUE_TYPE, asstact.getString(VALUE_TYPE), rowIndex);
                        // The ".id" suffix reads the id of the referenced value-source object
                        // rather than the object itself.
                        this.getModel().setValue(VALUE_SOURCE, asstact.getString(VALUE_SOURCE + ".id"), rowIndex);

                        // 取值设置的展示名
                        String textValue = valueSet.getTextValue();
                        // The display name depends on the extract type. Types not handled below
                        // leave ASSGRP blank, but the row's data is still stored.
                        if (ExtractTypeEnum.SOURCE_FIELD == valueSet.getGetValueType()) {
                            // The billType parameter names the entity whose metadata turns the
                            // stored field path into its long display name.
                            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType
                                    ((String) this.getView().getFormShowParameter().getCustomParam("billType"));
                            this.getModel().setValue(ASSGRP, FahAcctRuleUtils.getFieldLongName(textValue, mainEntityType), rowIndex);
                        } else if (ExtractTypeEnum.MAPPING == valueSet.getGetValueType()) {
                            Long mappingGroupId = valueSet.getMappingGroupId();
                            // Runs one query per row of this type. If no mapping group is found,
                            // ASSGRP stays blank.
                            DynamicObject obj = QueryServiceHelper.queryOne("fah_valmap_type_group",
                                    "name",
                                    new QFilter("id", "=", mappingGroupId).toArray());
                            if (null != obj) {
                                this.getModel().setValue(ASSGRP, obj.getString("name"), rowIndex);
                            }
                        } else if (ExtractTypeEnum.RELATION == valueSet.getGetValueType()) {
                            // 分录关联时，展示名固定为分录关联
                            this.getModel().setValue(ASSGRP, ExtractTypeEnum.RELATION.getDesc().loadKDString(), rowIndex);
                        } else if (ExtractTypeEnum.REFERENCE_FIELD == valueSet.getGetValueType() && StringUtils.isNotBlank(textValue)) {
                            // 规则模型引用字段
                            long referenceFieldId = Long.parseLong(textValue);
                            EvtReferenceFieldDto referenceFieldDto = FahEventRuleDao.queryReferenceFieldById(referenceFieldId);
                            if (null != referenceFieldDto) {
                                // 显示名，前缀.字段名称
                                String captionPrefix = "";
                                // A line id of zero takes the localized basic-information prefix;
                                // any other line id takes its prefix from the rule line name.
                                if (referenceFieldDto.getEvtLineId() == 0) {
                                    captionPrefix = ResManager.loadKDString("基本信息", "FahDynFieldValSetDetailEdit_5", "fi-ai-formplugin",
                                            new Object[0]);
                                } else {
                                    String customParam = (String) this.getView().getFormShowParameter().getCustomParam("dyn_param");
                                    // Without dyn_param the prefix stays empty, and the name shows
                                    // as ".fieldName".
                                    if (null != customParam) {
                                        // 字段来源规则模型行时，从界面自定义参数取规则模型行名称，构造显示名
                                        Map<String, Object> param = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(customParam);
                                        String ruleLineName = (String) param.get("EVT_RULE_LINE_NAME");
                                        captionPrefix = null != ruleLineName ? ruleLineName : "";
                                    }
                                }
                                // For example, rule line "Line A" with field "Amount" gives "Line
                                // A.Amount".
                                this.getModel().setValue(ASSGRP, captionPrefix + "." + referenceFieldDto.getFieldName(), rowIndex);
                            }
                        }
                        // The whole group is serialized, with its branch info, not only the first
                        // entry that supplied the dimension and display name.
                        this.getModel().setValue(ASSGRPDATA, SerializationUtils.serializeToBase64(data), rowIndex);
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        // Only the first change in the set is read, so only that change's row has its dependent
        // fields updated.
        ChangeData changeData = e.getChangeSet()[0];

        int rowIndex = changeData.getRowIndex();
        if (ASSTACT_ID.equals(prop.getName())) {
            DynamicObject asstact = (DynamicObject) changeData.getNewValue();
            String valueType = null;
            String valueSource = null;
            if (null != asstact) {
                // 核算维度变化时，带出取数类型和取数来源
                valueType = asstact.getString(VALUE_TYPE);
                valueSource = asstact.getString(VALUE_SOURCE + ".id");
            }
            // A cleared dimension also clears the value type and source, because both stay null.
            this.getModel().setValue(VALUE_TYPE, valueType, rowIndex);
            this.getModel().setValue(VALUE_SOURCE, valueSource, rowIndex);
            // 清空已有取值设置
            this.getModel().setValue(ASSGRP, "", rowIndex);
            this.getModel().setValue(ASSGRPDATA, "", rowIndex);
        } else if (ASSGRP.equals(prop.getName())) {
            // Blanking the display text by hand also drops the serialized data, so OK rejects the
            // row instead of returning settings that are no longer shown.
            if (StringUtils.isBlank((Object) changeData.getNewValue())) {
                this.getModel().setValue(ASSGRPDATA, "", rowIndex);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (null == event) {
            return;
        }

        String actionId = event.getActionId();
        if (ASSGRP.equals(actionId)) {
            // The child form returns dynFldDesc as display text and dynFldVal as the serialized
            // model.
            Map<String, Object> returnDataMapping = (Map<String, Object>) event.getReturnData();
            if (null != returnDataMapping) {
                // Without a row index these writes go to the entry's current row, the same row
                // whose index click read before opening the child form.
                this.getModel().setValue(ASSGRP, returnDataMapping.get("dynFldDesc"));
                this.getModel().setValue(ASSGRPDATA, returnDataMapping.get("dynFldVal"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();

        switch (ctlSource.getKey()) {
            case ASSGRP:
                int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                // 核算维度必录
                DynamicObject asstact = (DynamicObject) this.getModel().getValue(ASSTACT_ID);
                if (null == asstact) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算维度。", "FahAsstactSetPlugin_5", "fi-ai-formplugin", new Object[0]));
                    return;
                }

                // 取来源页面ID
                Long sourcePageId = (Long) this.getView().getFormShowParameter().getCustomParam("sourcePageId");

                // 反序列化已有值
                String assgrpdata = (String) this.getModel().getValue(ASSGRPDATA, index);
                DynamicExtractFieldValueSetData model = null;
                if (StringUtils.isNotBlank(assgrpdata)) {
                    model = (DynamicExtractFieldValueSetData) SerializationUtils.deSerializeFromBase64(assgrpdata);
                    // The row's current display text is copied onto the first entry's show name,
                    // so the child form opens with the name the row shows.
                    if (null != model && !model.getFieldValueSetList().isEmpty()) {
                        model.getFieldValueSetList().get(0).setShowName((String) this.getModel().getValue(ASSGRP));
                    }
                }

                String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourceBill");
                String entryNumber = (String) this.getView().getFormShowParameter().getCustomParam("entryNumber");
                // Tree parameters built from the dimension and the source bill and entry are
                // stored as JSON under "param" on this form's own show parameter.
                Map<String, Object> param = ExtractFieldUtils.buildTreeParamOfAsst(asstact, sourceBill, entryNumber);
                this.getView().getFormShowParameter().setCustomParam("param", JSON.toJSONString(param));
                // Passing ASSGRP as the action id makes the child's result arrive in
                // closedCallBack's ASSGRP branch.
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), sourcePageId, this,
                        "fah_asstact_set", ASSGRP, sourceBill, entryNumber, model);
                break;
            case KEY_BTNCANCEL:
                this.getView().close();
                break;
            case KEY_BTNOK:
                // 校验核算类型必录
                DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
                // An empty table is refused before any return data is built.
                if (entity.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算维度未设置。", "FahAsstactSetPlugin_0", "fi-ai-formplugin", new Object[0]));
                    return;
                }

                // 取数设置父数据
                DynamicExtractFieldValueSetData returnData = new DynamicExtractFieldValueSetData();
                returnData.setAsstAct(true);

                // 循环设置值
                int seq = 0;
                List<DynamicExtractFieldValueSet> totalValueSet = new ArrayList<>();
                // 校验核算类型不重复
                Set<Long> asstActIdSet = new HashSet<>();
                for (DynamicObject row : entity) {
                    // getLong on the ".id" path gives 0 for a row with no dimension, which the
                    // zero check below relies on.
                    Long asstActId = row.getLong(ASSTACT_ID + ".id");
                    if (!asstActIdSet.add(asstActId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("核算维度不能重复。",
                                "FahAsstactSetPlugin_1", "fi-ai-formplugin", new Object[0]));
                        return;
                    }

                    String assgrpData = row.getString(ASSGRPDATA);
                    if (0 == asstActId) {
                        this.getView().showTipNotification(ResManager.loadKDString("核算维度不能为空。",
                                "FahAsstactSetPlugin_2", "fi-ai-formplugin", new Object[0]));
                        return;
                    }
                    if (StringUtils.isBlank(assgrpData)) {
                        this.getView().showTipNotification(ResManager.loadKDString("取值设置不能为空。",
                                "FahAsstactSetPlugin_6", "fi-ai-formplugin", new Object[0]));
                        return;
                    }

                    DynamicExtractFieldValueSetData data = (DynamicExtractFieldValueSetData)
                            SerializationUtils.deSerializeFromBase64(assgrpData);
                    List<DynamicExtractFieldValueSet> valueSetList = data.getFieldValueSetList();
                    if (null != valueSetList) {
                        for (DynamicExtractFieldValueSet valueSet : valueSetList) {
                            // 此处已经在一个核算类型维度下了
                            valueSet.setGroupSeq(seq);
                            valueSet.setAsstActId(asstActId);
                            totalValueSet.add(valueSet);
                        }
                    }

                    seq += 1;
                }

                if (!totalValueSet.isEmpty()) {
                    // 取第一个取值设置的ID作为分支ID
                    returnData.setBranchId((Long) totalValueSet.get(0).getId());
                }
                returnData.setFieldValueSetList(totalValueSet);

                // 返回父窗口界面
                Map<String, Object> result = new HashMap<>(2);
                // These are the same two keys this form reads back from its own child in
                // closedCallBack.
                result.put("dynFldVal", SerializationUtils.serializeToBase64(returnData));
                // The description is a fixed localized label, not a summary of the chosen values.
                result.put("dynFldDesc", ResManager.loadKDString("已设置", "FahAsstactSetPlugin_4", "fi-ai-formplugin", new Object[0]));
                this.getView().returnDataToParent(result);
                // The form closes only after the data has been handed to the parent; every
                // validation failure above returns first and leaves it open.
                this.getView().close();
                break;
            default:
                break;
        }
    }
}
