/*
 * Backs a dialog that edits a grid of event-rule relation rows and returns them to the calling
 * form as JSON. Each row holds a line type, an event rule, a bill type, a relation type and a
 * relation setting. On creation the grid is either rebuilt from a "data" parameter holding a JSON
 * list of EvtRuleRelationDetailsDto, or its existing rows get the caller's "linetype". Clicking
 * the relation cell opens a modal sub-form picked by relation type; closedCallBack stores that
 * form's JSON in relationval and a readable text in relation. OK checks every row, then serialises
 * the rows back to the same DTO shape, hands them to the parent and closes.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.v2.fah.constant.enums.EvtRelationEnum;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EvtRuleRelationDetailsDto;
import kd.fi.v2.fah.models.event.eventrule.EvtRuleRelationFieldMappingDto;
import kd.fi.v2.fah.models.event.eventrule.EvtRuleRelationPluginDto;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;

public class FahEvtRelationSetEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String Key_btnOK = "btnok";
    private static final String Key_btnCancel = "btncancel";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String SUBENTRY_ID = "subentryid";
    private static final String LINE_TYPE = "linetype";
    private static final String EVENT_RULE = "eventrule";
    private static final String BILL_TYPE = "billtype";
    private static final String RELATION_TYPE = "relationtype";
    /**
     * Key used both as a clickable cell and as a field holding display text; RELATION_VAL holds
     * the raw JSON that text is derived from.
     */
    private static final String RELATION = "relation";
    private static final String RELATION_VAL = "relationval";

    /**
     * Click listeners cover OK, Cancel and the relation cell; the F7 listener lets beforeF7Select
     * narrow the event rule lookup.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册按钮事件（点击事件）
        this.addClickListeners(Key_btnOK, Key_btnCancel, RELATION);
        //注册F7事件
        BasedataEdit eventRuleEdit = this.getControl(EVENT_RULE);
        eventRuleEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取上一个页面回传的数据
        String data = (String) this.getView().getFormShowParameter().getCustomParam("data");
        // With no history only the line type is stamped, on rows the new model already holds; rows
        // added later get it in afterAddRow.
        if (StringUtils.isEmpty(data)) {
            DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            Long lineType = (Long) this.getView().getFormShowParameter().getCustomParam("linetype");
            for (int i = 0; i < entity.size(); i++) {
                this.getModel().setValue(LINE_TYPE, lineType, i);
            }
            return;
        }
        this.setHistoryData(data);

    }

    /**
     * @description 设置历史数据
     */
    private void setHistoryData(String data) {
        List<EvtRuleRelationDetailsDto> dataList = JSON.parseObject(data,
                new TypeReference<List<EvtRuleRelationDetailsDto>>() {
                });
        if (dataList.isEmpty()) {
            return;
        }
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, dataList.size());
        // 数据填充
        for (int i = 0; i < dataList.size(); i++) {
            EvtRuleRelationDetailsDto dto = dataList.get(i);
            //单据体id
            this.getModel().setValue(SUBENTRY_ID, dto.getSubEntryId(), i);
            //事件行类型
            this.getModel().setValue(LINE_TYPE, dto.getLineType(), i);
            // 事件规则
            this.getModel().setValue(EVENT_RULE, dto.getEventRule(), i);
            //单据类型
            this.getModel().setValue(BILL_TYPE, dto.getBillType(), i);
            // 关联关系
            this.getModel().setValue(RELATION_TYPE, dto.getRelationType(), i);

            //不允许编辑关联关系
            if (EvtRelationEnum.BOTP == EvtRelationEnum.getEnum(dto.getRelationType())) {
                this.getView().setEnable(Boolean.FALSE, i, RELATION);
            }

            // The display text is rebuilt from the stored JSON: bill-field rows go through
            // getRelationDesc, plugin rows take the plugin DTO's description; other types leave
            // both fields empty.
            if (StringUtils.isNotEmpty(dto.getRelationVal())) {
                if (EvtRelationEnum.BILL_FIELD == EvtRelationEnum.getEnum(dto.getRelationType())) {
                    // 拼接单据/字段名称
                    String relationDesc = this.getRelationDesc(dto.getRelationVal());
                    this.getModel().setValue(RELATION, relationDesc, i);
                    // 关联关系逻辑设置
                    this.getModel().setValue(RELATION_VAL, dto.getRelationVal(), i);
                } else if (EvtRelationEnum.PLUGIN == EvtRelationEnum.getEnum(dto.getRelationType())) {
                    EvtRuleRelationPluginDto pluginDto = JSON.parseObject(dto.getRelationVal(), EvtRuleRelationPluginDto.class);
                    this.getModel().setValue(RELATION, pluginDto.getDescription(), i);
                    // 关联关系逻辑设置
                    this.getModel().setValue(RELATION_VAL, dto.getRelationVal(), i);
                }
            }
        }
    }

    /**
     * Stamps the caller's line type on each added row, using each row's own index so multi-row
     * adds are covered.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        Long lineType = (Long) this.getView().getFormShowParameter().getCustomParam("linetype");
        // 获取新增的行数据实体对象
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowData : rowDataEntities) {
            // 获取对应行索引
            this.getModel().setValue(LINE_TYPE, lineType, rowData.getRowIndex());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        switch (ctlSource.getKey()) {
            case Key_btnOK:

                DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                if (entity.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少配置一行数据。", "FahEvtRelationSetEdit_0", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                // One-based so the message matches the row numbers the user sees.
                int rowIndex = 1;
                // 错误信息 k=行号 v=错误字段名
                Map<Integer, List<String>> error = new LinkedHashMap<>();
                for (DynamicObject row : entity) {
                    // 事件规则
                    DynamicObject eventrule = row.getDynamicObject(EVENT_RULE);
                    if (null == eventrule) {
                        error.computeIfAbsent(rowIndex, t -> new ArrayList<>()).add(ResManager.loadKDString("关联事件规则", "FahEvtRelationSetEdit_1", "fi-ai-formplugin", new Object[0]));
                    }
                    // 关联关系
                    String relationType = row.getString(RELATION_TYPE);
                    if (StringUtils.isEmpty(relationType)) {
                        error.computeIfAbsent(rowIndex, t -> new ArrayList<>()).add(ResManager.loadKDString("关联关系", "FahEvtRelationSetEdit_2", "fi-ai-formplugin", new Object[0]));
                    } else {
                        // Any non-BOTP type needs the relation display text filled; a row with an
                        // empty type gets only the relation type error.
                        if (!EvtRelationEnum.BOTP.getCode().equals(relationType)) {
                            // 字段或者插件不能为空
                            String relation = row.getString(RELATION);
                            if (StringUtils.isEmpty(relation)) {
                                error.computeIfAbsent(rowIndex, t -> new ArrayList<>()).add(ResManager.loadKDString("关联逻辑设置", "FahEvtRelationSetEdit_3", "fi-ai-formplugin", new Object[0]));
                            }
                        }
                    }
                    rowIndex++;
                }
                // For errors {1:[A,B], 3:[C]} this builds "<row 1 prefix>A，B<empty suffix>；" then
                // "<row 3 prefix>C<empty suffix>。", with a line break after each row. deleteCharAt
                // drops the trailing "，", and count puts "；" between rows and "。" after the last.
                if (!error.isEmpty()) {
                    StringBuilder errorInfo = new StringBuilder();
                    int count = 0;
                    for (Map.Entry<Integer, List<String>> entry : error.entrySet()) {
                        errorInfo.append(String.format(ResManager.loadKDString("第%s行数据的", "FahEvtRelationSetEdit_4", "fi-ai-formplugin", new Object[0]), entry.getKey()));
                        for (String info : entry.getValue()) {
                            errorInfo.append(info).append("，");
                        }
                        errorInfo.deleteCharAt(errorInfo.length() - 1);
                        errorInfo.append(ResManager.loadKDString("为空", "FahEvtRelationSetEdit_5", "fi-ai-formplugin", new Object[0]));
                        if (++count < error.size()) {
                            errorInfo.append("；\r\n");
                        } else {
                            errorInfo.append("。\r\n");
                        }
                    }

                    this.getView().showTipNotification(errorInfo.toString());
                    return;
                }
                // Builds DTOs in the same shape setHistoryData reads, so passing this JSON back as
                // "data" restores the grid; reference fields are read through their ".id"
                // sub-properties.
                List<EvtRuleRelationDetailsDto> data = new ArrayList<>(entity.size());
                for (DynamicObject row : entity) {
                    EvtRuleRelationDetailsDto dto = new EvtRuleRelationDetailsDto();
                    dto.setSubEntryId(row.getLong(SUBENTRY_ID));
                    dto.setLineType(row.getLong("linetype.id"));
                    dto.setEventRule(row.getLong("eventrule.id"));
                    dto.setBillType(row.getString("billtype.id"));
                    dto.setRelationType(row.getString(RELATION_TYPE));
                    dto.setRelationVal(row.getString(RELATION_VAL));
                    data.add(dto);
                }

                this.getView().returnDataToParent(JSON.toJSONString(data));
                this.getView().close();
                break;
            case Key_btnCancel:
                this.getView().close();
                break;
            // Works on the current row and needs both the event rule and relation type set before
            // a sub-form can open.
            case RELATION:
                // 事件规则
                DynamicObject eventRule = (DynamicObject) this.getModel().getValue(EVENT_RULE);
                if (null == eventRule) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择关联事件规则。", "FahEvtRelationSetEdit_8", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                // 关联关系
                Object relationType = this.getModel().getValue(RELATION_TYPE);
                if (null == relationType) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择关联关系。", "FahEvtRelationSetEdit_6", "fi-ai-formplugin", new Object[0]));
                    return;
                }

                // sourcebill and sourcefield are forwarded from this form's own caller; targetbill
                // is the chosen rule's group id.
                FormShowParameter parameter = new FormShowParameter();
                // 传递源单据、目标单据、源字段、目标字段
                parameter.setCustomParam("sourcebill", this.getView().getFormShowParameter().getCustomParam("sourcebill"));
                parameter.setCustomParam("sourcefield", this.getView().getFormShowParameter().getCustomParam("sourcefield"));
                // 关联数据集合id
                parameter.setCustomParam("targetbill", eventRule.getString("group.id"));
                //根据事件引擎配置，查找到拉单金额字段带出
                DynamicObjectCollection evtRuleLine = eventRule.getDynamicObjectCollection("evtrule_line");
                // Uses the first rule line whose line type equals this row's: the text of the
                // first value set in its amount extract setting becomes targetfield. The loop
                // stops at that line even when it has no amount data.
                if (null != evtRuleLine) {
                    Long lineType = this.getModel().getValue("linetype_id") == null ? null : (Long) this.getModel().getValue("linetype_id");
                    for (DynamicObject line : evtRuleLine) {
                        Long targetLineType = line.getLong("entry_linetype.id");
                        if (lineType != null && lineType.equals(targetLineType)) {
                            // 金额
                            DynamicExtractFieldValueSetData amountData = ExtractFieldUtils.loadDynamicExtractFieldValueSetData(line.getLong("entry_amountid"));
                            if (null != amountData) {
                                String amountField = ((DynamicExtractFieldValueSet) amountData.getFieldValueSetList().get(0)).getTextValue();
                                parameter.setCustomParam("targetfield", amountField);
                            }
                            break;
                        }
                    }
                }
                //历史数据
                String relationVal = (String) this.getModel().getValue(RELATION_VAL);
                if (StringUtils.isNotEmpty(relationVal)) {
                    parameter.getCustomParams().put("data", relationVal);
                }

                // 关联关系
                EvtRelationEnum evtRelationEnum = EvtRelationEnum.getEnum((String) relationType);
                if (EvtRelationEnum.BILL_FIELD == evtRelationEnum) {
                    parameter.setFormId("fah_evt_relation_fieldset");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCloseCallBack(new CloseCallBack(this, "fah_evt_relation_fieldset"));
                    this.getView().showForm(parameter);
                } else if (EvtRelationEnum.PLUGIN == evtRelationEnum) {
                    parameter.setFormId("fah_evt_relationpluginset");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCloseCallBack(new CloseCallBack(this, "fah_evt_relationpluginset"));
                    this.getView().showForm(parameter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the change set is handled, and its row index picks the row to
        // update.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        String name = e.getProperty().getName();
        switch (name) {
            // The bill type follows the rule's group id; clearing the rule clears the bill type.
            case EVENT_RULE:
                Object newBillType = null;
                // 事件规则变化，设置单据类型
                if (null != newValue) {
                    newBillType = ((DynamicObject) newValue).get("group.id");
                }
                this.getModel().setValue(BILL_TYPE, newBillType, changeData.getRowIndex());
                break;
            // The relation cell is enabled unless the new type is BOTP. Relation is cleared, and
            // through the RELATION branch so is relationval, so a setting made for the old type
            // never remains.
            case RELATION_TYPE:
                boolean enable = EvtRelationEnum.BOTP != EvtRelationEnum.getEnum((String) newValue);
                this.getView().setEnable(enable, changeData.getRowIndex(), RELATION);
                // 设值为空
                this.getModel().setValue(RELATION, null, changeData.getRowIndex());
                break;
            // A blank display text clears the stored JSON so the two fields stay consistent.
            case RELATION:
                // 关联关系逻辑设置值若为空，则值设为空
                if (StringUtils.isBlank(newValue)) {
                    this.getModel().setValue(RELATION_VAL, null, changeData.getRowIndex());
                }
                break;
            default:
                break;
        }
    }


    /**
     * Only the event rule lookup is handled, and it needs the row's line type first; without one
     * the lookup is cancelled.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Object source = evt.getSource();
        Control sourceCtl = (Control) source;
        String key = sourceCtl.getKey();
        // 事件规则过滤：依据事件行类型过滤
        if (EVENT_RULE.equals(key)) {
            DynamicObject lineType = (DynamicObject) this.getModel().getValue(LINE_TYPE);
            if (null == lineType) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择事件行类型。", "FahEvtRelationSetEdit_7", "fi-ai-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            // Offers only enabled rules with a rule line of this line type whose relation field
            // equals a single space character.
            QFilter qFilter = new QFilter("enable", "=", "1")
                    .and(new QFilter("evtrule_line.entry_linetype.id", "=", lineType.getLong("id")))
                    .and(new QFilter("evtrule_line.relation", "=", ' '));

            // 过滤掉已选事件规则
            Set<Long> eventRuleIds = new HashSet<>(10);
            DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            for (DynamicObject row : entity) {
                DynamicObject eventRule = row.getDynamicObject(EVENT_RULE);
                if (null != eventRule) {
                    eventRuleIds.add(eventRule.getLong("id"));
                }
            }
            // 获取已经保存过的事件规则
            Long evtRuleId = (Long) this.getView().getFormShowParameter().getCustomParam("evtruleId");
            if (null != evtRuleId) {
                eventRuleIds.add(evtRuleId);
            }
            if (!eventRuleIds.isEmpty()) {
                qFilter.and(new QFilter("id", "not in", eventRuleIds));
            }
            filterParam.getQFilters().add(qFilter);

        }

    }

    /**
     * A null return leaves the row unchanged. Otherwise the result goes to the current row:
     * relation text first, then the raw JSON in relationval.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        Object returnData = event.getReturnData();
        if (null != returnData) {
            // 字段映射关联设置
            if ("fah_evt_relation_fieldset".equals(event.getActionId())) {
                // 拼接单据/字段名称
                String relationDesc = this.getRelationDesc((String) returnData);
                this.getModel().setValue(RELATION, relationDesc);
                // 关联关系逻辑设置
                this.getModel().setValue(RELATION_VAL, returnData);
            } else if ("fah_evt_relationpluginset".equals(event.getActionId())) {
                // 插件关联设置
                EvtRuleRelationPluginDto pluginDto = JSON.parseObject((String) returnData, EvtRuleRelationPluginDto.class);
                this.getModel().setValue(RELATION, pluginDto.getDescription());
                // 关联关系逻辑设置
                this.getModel().setValue(RELATION_VAL, returnData);
            }
        }

    }

    /**
     * Parses the field-mapping JSON and joins source and target as "display name.field long name",
     * separated by "；". For example, source bill S with field f and target bill T with field g
     * gives "S.f；T.g". A bill without metadata loses its prefix, and blank input returns "".
     */
    private static String getRelationDesc(String returnData) {
        if (StringUtils.isBlank(returnData)) {
            return "";
        }
        EvtRuleRelationFieldMappingDto mappingDto = JSON.parseObject(returnData, EvtRuleRelationFieldMappingDto.class);
        // 源单据对象
        MainEntityType srcBill = MetadataServiceHelper.getDataEntityType(mappingDto.getSourceBill());
        // 目标单据对象
        MainEntityType targetBill = MetadataServiceHelper.getDataEntityType(mappingDto.getTargetBill());
        // 源字段描述
        String sourceDesc = (null != srcBill ? srcBill.getDisplayName() + "." : "") + FahAcctRuleUtils.getFieldLongName(mappingDto.getSourceField(), srcBill);
        String targetDesc = (null != targetBill ? targetBill.getDisplayName() + "." : "") + FahAcctRuleUtils.getFieldLongName(mappingDto.getTargetField(), targetBill);
        return sourceDesc + "；" + targetDesc;
    }

}
