/*
 * Lets the user build a list of rows, each pairing a source bill with a custom expression. The
 * initial rows arrive as a Base64-serialized list of CustomSummaryFieldDto in the "data" custom
 * parameter. On OK the edited list goes back to the parent in the same form. Clicking the custom
 * field opens the "ai_expression" form modally for the current row's source bill, and its close
 * callback writes the expression and its description back into that row. Changing a row's source
 * bill clears that row's id and expression. The source bill picker only offers registered bills
 * that no row has chosen yet.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.models.event.mergerule.CustomSummaryFieldDto;

public class FahVchCustomSummaryMergeEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String Key_btnOK = "btnok";
    private static final String Key_btnCancel = "btncancel";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Serves as the description field key, the click target that opens the expression editor, and
     * the close callback action id.
     */
    private static final String CUSTOM_FILED = "customfiled";

    /**
     * Holds the raw expression text, while CUSTOM_FILED holds only its readable description.
     */
    private static final String CUSTOM_FILED_VAL = "customfiledval";
    private static final String SRC_BILL = "srcbill";

    /**
     * Entry id carried through from the incoming DTO and back out again; it is reset to null
     * whenever the row's source bill changes.
     */
    private static final String SRC_ID = "srcid";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening for clicks on CUSTOM_FILED makes a click on the description field open the
        // expression editor.
        this.addClickListeners(Key_btnOK, Key_btnCancel, CUSTOM_FILED);
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(SRC_BILL);
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String data = (String) this.getView().getFormShowParameter().getCustomParam("data");
        if (StringUtils.isNotEmpty(data)) {
            // The cast is unchecked, so the parameter must hold a serialized List of
            // CustomSummaryFieldDto.
            List<CustomSummaryFieldDto> dataList = (List) SerializationUtils.deSerializeFromBase64(data);
            if (!dataList.isEmpty()) {
                // Existing rows are deleted first so that new row i lines up with list position i.
                getModel().deleteEntryData(ENTRY_ENTITY);
                getModel().batchCreateNewEntryRow(ENTRY_ENTITY, dataList.size());
                for (int i = 0; i < dataList.size(); i++) {
                    CustomSummaryFieldDto filedDto = dataList.get(i);
                    // SRC_BILL is set before the other three fields because propertyChanged clears
                    // SRC_ID and both custom fields of the row whenever the source bill changes;
                    // setting it last would wipe them.
                    getModel().setValue(SRC_BILL, filedDto.getSrcBillType(), i);
                    getModel().setValue(SRC_ID, filedDto.getEntryId(), i);
                    getModel().setValue(CUSTOM_FILED_VAL, filedDto.getCustomField(), i);
                    getModel().setValue(CUSTOM_FILED, filedDto.getCustomFieldDesc(), i);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        switch (ctlSource.getKey()) {
            case Key_btnOK:
                DynamicObjectCollection entity = getModel().getEntryEntity(ENTRY_ENTITY);
                if (entity.isEmpty()) {
                    // An empty grid still returns a serialized empty list, so the parent receives
                    // an explicit "no rows" result and not nothing.
                    getView().returnDataToParent(SerializationUtils.serializeToBase64(Collections.emptyList()));
                    getView().close();
                    return;
                }
                // One-based, to match the row numbers shown in the error messages.
                int rowIndex = 1;
                // LinkedHashMap keeps the messages in grid order, and a row gets a key only when
                // it has at least one error.
                Map<Integer, List<String>> error = new LinkedHashMap<>();
                List<CustomSummaryFieldDto> data = new ArrayList<>(entity.size());
                for (DynamicObject row : entity) {
                    DynamicObject srcBill = (DynamicObject) row.getDynamicObject(SRC_BILL);
                    String customFiledVal = (String) row.getString(CUSTOM_FILED_VAL);
                    if (null == srcBill) {
                        error.computeIfAbsent(rowIndex, t -> new ArrayList<>())
                                .add(ResManager.loadKDString("来源单据为空",
                                        "FahVchCustomSummaryMergeEdit_1",
                                        "fi-ai-formplugin"));
                    }
                    if (StringUtils.isEmpty(customFiledVal)) {
                        error.computeIfAbsent(rowIndex, t -> new ArrayList<>())
                                .add(ResManager.loadKDString("自定义字段为空",
                                        "FahVchCustomSummaryMergeEdit_2",
                                        "fi-ai-formplugin"));
                    }
                    // Only complete rows are collected; if any row failed, the method returns
                    // before using this list.
                    if (null != srcBill && StringUtils.isNotEmpty(customFiledVal)) {
                        data.add(new CustomSummaryFieldDto(
                                row.getLong(SRC_ID),
                                (String) srcBill.getString("id"),
                                (String) srcBill.getString("name"),
                                (String) customFiledVal,
                                (String) row.getString(CUSTOM_FILED)));
                    }
                    rowIndex++;
                }
                // For example, with row 2 missing both values and row 3 missing only the
                // expression, the text is "第2行数据的来源单据为空，自定义字段为空；" followed by "第3行数据的自定义字段为空。",
                // each ending in CRLF.
                if (!error.isEmpty()) {
                    StringBuilder errorInfo = new StringBuilder();
                    int count = 0;
                    for (Map.Entry<Integer, List<String>> entry : error.entrySet()) {
                        errorInfo.append(String.format(ResManager.loadKDString("第%s行数据的",
                                "FahVchCustomSummaryMergeEdit_3",
                                "fi-ai-formplugin"), entry.getKey()));
                        for (String info : entry.getValue()) {
                            errorInfo.append(info).append("，");
                        }
                        // Drops the trailing "，" left by the inner loop; every entry has at least
                        // one message, so there is always one to remove.
                        errorInfo.deleteCharAt(errorInfo.length() - 1);
                        count++;
                        if (count < error.size()) {
                            errorInfo.append("；\r\n");
                        } else {
                            errorInfo.append("。\r\n");
                        }
                    }
                    getView().showTipNotification(errorInfo.toString());
                    return;
                }
                getView().returnDataToParent(SerializationUtils.serializeToBase64(data));
                getView().close();
                break;
            case Key_btnCancel:
                getView().close();
                break;
            case CUSTOM_FILED:
                // With no row index given, the value is read from the current row.
                DynamicObject srcBill = (DynamicObject)getModel().getValue(SRC_BILL);
                if (null == srcBill) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择来源单据。",
                            "FahVchCustomSummaryMergeEdit_0",
                            "fi-ai-formplugin"));
                    return;
                }
                // 弹出表达式编辑
                showCustomFiled(srcBill);
                break;
            default:
                break;
        }
    }

    private void showCustomFiled(DynamicObject srcBill) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_expression");
        // The source bill's id is passed as both the build and entitynumber parameters, and it is
        // also the only entry in the entry filter set.
        String sourceBill = (String)srcBill.getString("id");
        showParameter.setCustomParam("build", sourceBill);
        showParameter.setCustomParam("entitynumber", sourceBill);
        showParameter.setCustomParam("isHideOperation", Boolean.TRUE);
        HashSet<String> entrySet = new HashSet<>(1);
        if (null == sourceBill) {
            return;
        }
        entrySet.add(sourceBill);
        showParameter.setCustomParam("entryFilterSet", SerializationUtils.serializeToBase64(entrySet));
        showParameter.setCustomParam("addSpecialNodes", Boolean.FALSE);
        String expressionDesc = (String) this.getModel().getValue(CUSTOM_FILED);
        String expression = (String) this.getModel().getValue(CUSTOM_FILED_VAL);
        // The current row's expression and description seed the editor as a DynamicText
        // expression, with the description stored under the default language.
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.DynamicText);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        description.put(Lang.defaultLang().toString(), expressionDesc);
        exprObj.setDescription(description);
        String exprJson = SerializationUtils.toJsonString(exprObj);
        showParameter.setCustomParam("expression", exprJson);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // This action id is matched in closedCallBack to route the editor's result to
        // receiveExpressionSet.
        CloseCallBack closeCallBack = new CloseCallBack(this, (String) CUSTOM_FILED);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (CUSTOM_FILED.equals(closedCallBackEvent.getActionId())) {
            this.receiveExpressionSet(closedCallBackEvent);
        }
    }

    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent) {
        // Null return data, for example when the editor is closed without a result, leaves the row
        // unchanged; a blank string clears both fields.
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank((String)returnStr)) {
                this.getModel().setValue(CUSTOM_FILED_VAL, "");
                this.getModel().setValue(CUSTOM_FILED, "");
            } else {
                // The reply is nested JSON: VchReturnData wraps a dataStr that is itself the JSON
                // of a VchTplExpression.
                VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString((String)returnStr, VchReturnData.class);
                VchTplExpression filterObj = (VchTplExpression)SerializationUtils.fromJsonString((String)retData.getDataStr(), VchTplExpression.class);
                this.getModel().setValue(CUSTOM_FILED_VAL, (Object)filterObj.getExpression());
                LocaleString localeString = filterObj.getDescription();
                if (null != localeString) {
                    String description = localeString.toString();
                    // Caps the description at 200 characters. A 250-character text becomes its
                    // first 197 characters plus "...", which is exactly 200.
                    if (description.length() > 200) {
                        description = description.substring(0, 197) + "...";
                    }
                    this.getModel().setValue(CUSTOM_FILED, (Object)description);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        // Only the first change in the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        if (CUSTOM_FILED.equals(prop.getName())) {
            // Blanking the description also blanks the expression, so a row never keeps an
            // expression without its description.
            if (StringUtils.isBlank((Object)changeData.getNewValue())) {
                this.getModel().setValue(CUSTOM_FILED_VAL, "");
            }
        }
        // The expression refers to fields of the old source bill, so any change of bill resets the
        // id and both expression fields on the changed row.
        if (SRC_BILL.equals(prop.getName())) {
            int changedRow = changeData.getRowIndex();
            this.getModel().setValue(SRC_ID, null, changedRow);
            this.getModel().setValue(CUSTOM_FILED, "", changedRow);
            this.getModel().setValue(CUSTOM_FILED_VAL, "", changedRow);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (SRC_BILL.equals(key)) {
            // The allowed ids start as the registered bill numbers, minus every bill id already
            // chosen in the grid, the current row's included.
            Set<String> srcBillTypes = FahRegBillDao.getRegBillNumbers();
            if (!srcBillTypes.isEmpty()) {
                DynamicObjectCollection entity = getModel().getEntryEntity(ENTRY_ENTITY);
                if (!entity.isEmpty()) {
                    srcBillTypes.removeAll((Collection<?>) entity.stream()
                            .map(e -> e.getString(SRC_BILL + ".id"))
                            .collect(Collectors.toSet()));
                }
            }
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            // Restricts the picker list to the ids left in srcBillTypes.
            list.getListFilterParameter().setFilter(new QFilter("id", "in", srcBillTypes));
        }
    }
}
