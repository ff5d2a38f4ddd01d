/*
 * Backs a dialog that edits a grid of reference fields, each with a name, a formula-based custom
 * value and a typed value source. afterCreateNewData fills the grid from a JSON "data" parameter.
 * Clicking the custom value or value source field opens a modal picker, and closedCallBack writes
 * the picker's result back into a pair of fields: a readable text and a hidden stored value.
 * propertyChanged keeps each pair in step. OK validates the rows, gives new rows IDs and returns
 * the list as JSON to the parent. Deleting a saved row is refused when an accounting rule still
 * references it.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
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
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.dao.event.FahEventRuleCfgDAO;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;

/**
 * 描述: <br>
 * 参考字段基础资料&基本类型设置
 */
public class FahReferenceFieldEdit extends AbstractFormPlugin {
    private static final String Key_btnOK = "btnok";
    private static final String Key_btnCancel = "btncancel";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Each picked value is held as a pair: the plain key holds the text shown to the user, and the
     * "_val" key holds the stored form that is sent back on OK or reopened in the picker.
     */
    private static final String CUSTOM_VALUE = "customvalue";
    private static final String CUSTOM_VALUE_VAL = "customvalue_val";
    private static final String VALUE_SOURCE = "valuesource";
    private static final String VALUE_SOURCE_VAL = "valuesource_val";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two value fields get click listeners as well as the buttons, so clicking them runs
        // click() and opens a picker instead of allowing free typing.
        this.addClickListeners(Key_btnOK, Key_btnCancel, CUSTOM_VALUE, VALUE_SOURCE);
    }

    /**
     * 根据传入的参数初始化分录数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // "data" is a JSON array of EvtReferenceFieldDto. When it is missing or empty, the model's
        // default rows are left unchanged.
        String data = (String) this.getView().getFormShowParameter().getCustomParam("data");

        if (StringUtils.isNotEmpty(data)) {
            List<EvtReferenceFieldDto> dataList = SerializationUtils.fromJsonStringToList(data, EvtReferenceFieldDto.class);
            if (!dataList.isEmpty()) {
                // Existing rows are deleted first so that exactly dataList.size() rows exist and
                // row index i matches DTO i in the loop.
                getModel().deleteEntryData(ENTRY_ENTITY);
                getModel().batchCreateNewEntryRow(ENTRY_ENTITY, dataList.size());
                for (int i = 0; i < dataList.size(); i++) {
                    EvtReferenceFieldDto filedDto = dataList.get(i);
                    // The stored IDs are kept in hidden fields so that OK reuses them for rows
                    // that came in with data, rather than generating new ones.
                    getModel().setValue("entryid",filedDto.getId(),i);
                    getModel().setValue("reffieldcfgid",filedDto.getDynExtFldValSetId(),i);
                    getModel().setValue("name", filedDto.getFieldName(), i);
                    String customValue = filedDto.getCustomValue();
                    // A blank custom value leaves both fields empty. Otherwise the JSON is parsed
                    // only to get its description, and the raw JSON is stored unchanged in the
                    // hidden field.
                    if (StringUtils.isNotBlank(customValue)) {
                        VchTplExpression filterObj = SerializationUtils.fromJsonString(customValue, VchTplExpression.class);
                        getModel().setValue(CUSTOM_VALUE, filterObj.getExprDesc(), i);
                        getModel().setValue(CUSTOM_VALUE_VAL, customValue, i);
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String keyName = formOperate.getOperateKey();
        if ("deleteentry".equals(keyName)) {
            // The value is read without a row index, so it comes from the grid's current row. Null
            // or 0 means the row was never saved, so the delete goes ahead without a reference
            // check.
            Long refFieldCfgId = (Long) getModel().getValue("reffieldcfgid");
            if(null!=refFieldCfgId && 0L!=refFieldCfgId) {
                // 当前行已存在数据库中，先检查是否有被引用
                Set<String> ids = new HashSet<>(1);
                ids.add(String.valueOf(refFieldCfgId));
                // A non-null result is the text naming the referencing rule. It is put into the
                // tip, and the operation is cancelled so the row stays.
                String result = FahEventRuleCfgDAO.checkReferenceFieldIsReferenced(ids);
                if (null != result) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("参考字段已被核算规则：%s 引用，不能删除。", "FahReferenceFieldEdit_8",
                                    "fi-ai-formplugin", new Object[0]), result));
                    args.setCancel(true);
                }
            }
        }

    }

    /**
     * 控件点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 控件点击事件监听
        Control ctlSource = (Control) evt.getSource();
        switch (ctlSource.getKey()) {
            case Key_btnOK:
                // 确定
                DynamicObjectCollection entity = getModel().getEntryEntity(ENTRY_ENTITY);
                // An empty grid returns the JSON of an empty list, so the parent gets "[]" rather
                // than nothing.
                if (entity.isEmpty()) {
                    getView().returnDataToParent(SerializationUtils.toJsonString(Collections.emptyList()));
                    getView().close();
                    return;
                }
                // 校验参考字段
                int rowIndex = 1;
                Map<Integer, List<String>> error = new LinkedHashMap<>();
                for (DynamicObject row : entity) {
                    if (StringUtils.isEmpty(row.getString("name"))) {
                        error.computeIfAbsent(rowIndex, t -> new ArrayList<>()).add(ResManager.loadKDString("字段名称不能为空", "FahReferenceFieldEdit_1", "fi-ai-formplugin", new Object[0]));
                    }
                    if (StringUtils.isEmpty(row.getString(CUSTOM_VALUE))) {
                        error.computeIfAbsent(rowIndex, t -> new ArrayList<>()).add(ResManager.loadKDString("自定义取值不能为空", "FahReferenceFieldEdit_2", "fi-ai-formplugin", new Object[0]));
                    }
                    rowIndex++;
                }
                //生成提示信息
                if (!error.isEmpty()) {
                    // Example: row 1 lacks a name and row 3 lacks both fields. Each row's messages
                    // are joined with "，", and deleteCharAt drops the last comma. The first row
                    // then ends with "；" and the last row with "。", each followed by a line break.
                    StringBuilder errorInfo = new StringBuilder();
                    int count = 0;
                    // 遍历报错的键值对，按格式整理成报错字符串
                    for (Map.Entry<Integer, List<String>> entry : error.entrySet()) {
                        errorInfo.append(String.format(ResManager.loadKDString("第%s行数据的", "FahReferenceFieldEdit_5", "fi-ai-formplugin", new Object[0]), entry.getKey()));
                        // 拼接提示消息
                        for (String info : entry.getValue()) {
                            errorInfo.append(info).append("，");
                        }
                        errorInfo.deleteCharAt(errorInfo.length() - 1);
                        // 拼接分隔符
                        count++;
                        if (count < error.size()) {
                            errorInfo.append("；\r\n");
                        } else {
                            errorInfo.append("。\r\n");
                        }
                    }

                    getView().showTipNotification(errorInfo.toString());
                    // The dialog stays open so the user can correct the rows. Nothing is returned
                    // to the parent.
                    return;
                }
                List<EvtReferenceFieldDto> data = new ArrayList<>(entity.size());
                // The same source bill type from the show parameter is stamped on every returned
                // DTO.
                String srcBillType = (String) getView().getFormShowParameter().getCustomParam("sourceBill");
                for (DynamicObject row : entity) {
                    EvtReferenceFieldDto fieldDto = new EvtReferenceFieldDto();
                    // 新行没有ID时生成一个
                    long entryId = row.getLong("entryid");
                    if(0L==entryId) {
                        entryId = DBServiceHelper.genLongIds("t_fah_reference_field", 1)[0];
                    }
                    fieldDto.setId(entryId);
                    // 参考字段ID
                    long reffFieldCfgId =  row.getLong("reffieldcfgid");
                    // The reference-field config ID follows the same rule, from its own table's
                    // sequence. beforeDoOperation uses this ID for the reference check.
                    if(0L==reffFieldCfgId) {
                        reffFieldCfgId = DBServiceHelper.genLongIds("t_fah_dynextfld_valset", 1)[0];
                    }
                    fieldDto.setDynExtFldValSetId(reffFieldCfgId);
                    fieldDto.setSeq(row.getInt("seq"));
                    fieldDto.setFieldName(row.getString("name"));
                    // The stored expression JSON is returned, not the readable description shown
                    // in the grid.
                    fieldDto.setCustomValue(row.getString("customvalue_val"));
                    fieldDto.setSrcBillType(srcBillType);
                    data.add(fieldDto);
                }
                getView().returnDataToParent(SerializationUtils.toJsonString(data));
                getView().close();
                break;
            case Key_btnCancel:
                // 取消
                getView().close();
                break;
            case CUSTOM_VALUE:

                // 选择来源单据
                String srcBill = (String) getView().getFormShowParameter().getCustomParam("sourceBill");
                if (StringUtils.isBlank(srcBill)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择来源单据。", "FahReferenceFieldEdit_6", "fi-ai-formplugin", new Object[0]));
                    return;
                }

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("ai_formula");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("entitynumber", srcBill);
                // These page cache entries are set before CacheBuildTree.setBuild, which receives
                // both the show parameter and the cache.
                getPageCache().put("srcMainEntityType", this.getClass().getSimpleName());
                getPageCache().put("build", srcBill);
                CacheBuildTree.setBuild(showParameter, this.getPageCache());
                // The filtered function list is cached as XML in the page cache, so the filtering
                // runs only on the first click in this page.
                String funcsXML = getPageCache().get("functiontypes");
                if (StringUtils.isBlank(funcsXML)) {
                    // 只保留指定的函数类型，分组全部保留
                    FunctionTypes functionTypes = DapFunctionTypes.get("type");
                    Set<String> functionTypeIds = new HashSet<>(5);
                    functionTypeIds.add("GetMuliBaseData");
                    functionTypeIds.add("GetFieldValue");
                    functionTypeIds.add("GetSubEntryVerticalAssData");
                    functionTypeIds.add("GetACSourceBillPropertyValue");
                    functionTypeIds.add("GetSSCVoucherHandler");
                    functionTypeIds.add("GetOrgDutyByOrg");
                    FunctionTypes newfunctionTypes = new FunctionTypes();
                    newfunctionTypes.getFunctionGroups().addAll(functionTypes.getFunctionGroups());
                    for (FunctionType functionType : functionTypes.getFunctionTypes()) {
                        if (functionTypeIds.contains(functionType.getId())) {
                            newfunctionTypes.getFunctionTypes().add(functionType);
                        }
                    }
                    funcsXML = FunctionTypes.serializeToXML(newfunctionTypes);
                    getPageCache().put("functiontypes", funcsXML);
                }
                // The current row's stored JSON is passed as "formula" so the picker opens on the
                // existing expression. For a row not yet filled it is null.
                String customValueVal = (String) this.getModel().getValue(CUSTOM_VALUE_VAL);
                showParameter.getCustomParams().put("formula", customValueVal);
                //分录过滤，选择含本分录时，获取到分录元数据，排除其他分录
                String entryNumber = (String) getView().getFormShowParameter().getCustomParam("entryNumber");
                // With an entry number, the picker is limited to the source bill plus that entry.
                // For a sub-entry, its parent entry is added too. If the number matches no entity,
                // neither instanceof test passes and the set holds only the bill.
                if (StringUtils.isNotEmpty(entryNumber)) {
                    HashSet<String> entrySet = new HashSet<>(2);
                    entrySet.add(srcBill);
                    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(srcBill);
                    Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
                    //获取分录
                    EntityType filterEntityType = allEntities.get(entryNumber);
                    if (filterEntityType instanceof SubEntryType) {
                        entrySet.add(filterEntityType.getName());
                        entrySet.add(filterEntityType.getParent().getName());
                    } else if (filterEntityType instanceof EntryType) {
                        entrySet.add(filterEntityType.getName());
                    }
                    showParameter.setCustomParam("entryFilterSet", SerializationUtils.serializeToBase64(entrySet));
                }

                showParameter.getCustomParams().put("functiontypes", funcsXML);
                // The action ID CUSTOM_VALUE makes closedCallBack handle the formula picker's
                // result.
                showParameter.setCloseCallBack(new CloseCallBack(this, CUSTOM_VALUE));

                getView().showForm(showParameter);
                break;
            case VALUE_SOURCE:
                // The value source depends on the field type, so the picker is refused until a
                // type is chosen.
                String type = (String) this.getModel().getValue("type");
                // 值来源
                if (StringUtils.isEmpty(type)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择字段类型。", "FahReferenceFieldEdit_7", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                //创建标准资料设置表单
                showParameter = new FormShowParameter();
                showParameter.setFormId("fah_flex_struc_imput");
                showParameter.setCustomParam("fieldtype", type);
                // The previous choice is passed back under a key that depends on the type: the
                // base data number for BaseProp and the assist group ID for AssistProp. Other
                // types pass no previous value.
                if (DataValueTypeEnum.BaseProp.getCodeString().equals(type)) {
                    showParameter.setCustomParam("f7number", this.getModel().getValue(VALUE_SOURCE_VAL));
                } else if (DataValueTypeEnum.AssistProp.getCodeString().equals(type)) {
                    showParameter.setCustomParam("f7id", this.getModel().getValue(VALUE_SOURCE_VAL));
                }
                showParameter.setCloseCallBack(new CloseCallBack(this, VALUE_SOURCE));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(showParameter);

                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (CUSTOM_VALUE.equals(closedCallBackEvent.getActionId())) {
            // Null return data leaves the row unchanged. A blank string clears both the
            // description and the stored JSON.
            if (closedCallBackEvent.getReturnData() != null) {
                String returnStr = (String) closedCallBackEvent.getReturnData();
                if (StringUtils.isBlank(returnStr)) {
                    getModel().setValue(CUSTOM_VALUE, "");
                    getModel().setValue(CUSTOM_VALUE_VAL, "");
                    return;
                }
                // The picker wraps the expression JSON in VchReturnData. dataStr is parsed only
                // for its description and is stored unchanged as the value.
                VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                getModel().setValue(CUSTOM_VALUE, filterObj.getExprDesc());
                getModel().setValue(CUSTOM_VALUE_VAL, retData.getDataStr());
            }
        }
        if (VALUE_SOURCE.equals(closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() != null) {
                String returnStr = (String) closedCallBackEvent.getReturnData();
                // Both start as null, so a blank return or an unrecognised attDataType clears the
                // value source and its stored value.
                String valueSource = null;
                String valueSourceVal = null;
                if (StringUtils.isNotBlank(returnStr)) {
                    Map<String, Object> retData = (Map<String, Object>) SerializationUtils.fromJsonString(returnStr, Map.class);
                    if (DataValueTypeEnum.BaseProp.getCodeString().equals(retData.get("attDataType"))) {
                        valueSource = (String) retData.get("baseName");
                        // For base data, the name is shown and the number is stored. That number
                        // goes back as "f7number" the next time the picker opens.
                        valueSourceVal = (String) retData.get("baseNumber");
                    } else if (DataValueTypeEnum.AssistProp.getCodeString().equals(retData.get("attDataType"))) {
                        valueSource = (String) retData.get("assGrpName");
                        // The group ID is turned into a string because the JSON map may hold it as
                        // a number. It goes back as "f7id" the next time.
                        valueSourceVal = String.valueOf(retData.get("assGrpId"));
                    }
                }
                getModel().setValue(VALUE_SOURCE, valueSource);
                getModel().setValue(VALUE_SOURCE_VAL, valueSourceVal);
            }
        }
    }

    /**
     * 属性值发生改变事件监听
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        // Only the first change entry is read. Its new value decides whether the paired stored
        // value is cleared.
        ChangeData changeData = e.getChangeSet()[0];
        String name = prop.getName();
        switch (name) {
            // 自定义取值
            case CUSTOM_VALUE:
                // When the user blanks the readable text, the hidden value is cleared as well, so
                // OK cannot return a stale expression.
                if (StringUtils.isBlank(changeData.getNewValue())) {
                    getModel().setValue(CUSTOM_VALUE_VAL, "");
                }
                break;
            case VALUE_SOURCE:
                if (StringUtils.isBlank(changeData.getNewValue())) {
                    // The same pairing rule applies to the value source: a blank description also
                    // blanks its stored number or ID.
                    getModel().setValue(VALUE_SOURCE_VAL, "");
                }
                break;
            case "type":
                // 切换字段类型时，清空值来源
                this.getModel().setValue(VALUE_SOURCE, "");
                this.getModel().setValue(VALUE_SOURCE_VAL, "");
                break;
            default:
                break;
        }

    }
}
