/*
 * Edits a list of value-extraction branches for a dynamic field: each row of the fieldsetentry
 * entry holds a field-value setting and an optional filter, each with its display text. On
 * creation the form fills rows from a JSON setting passed by the caller and caches field trees of
 * the source bill in the page cache. Clicking a row's description opens a modal editor, and the
 * matching close callback writes the result into the entry's current row. OK gathers the rows that
 * have a field setting into one base64-serialized object, returns it to the parent and closes.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchFormulaFilterset;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;

public class FahDynFieldValSetEdit extends AbstractFormPlugin {

    // 非最底层节点集合key。
    private static final String NON_FIELDS = "nonFields";
    /**
     * Entry whose rows are the branches; every read and write below addresses its rows by index.
     */
    private static final String ENTRY_VCHSETENTRY = "fieldsetentry";
    private static final String KEY_FIELDEXPDESC = "fieldexpdesc";
    /**
     * Row field holding the base64 text of a DynamicExtractFieldValueSet, as read back by
     * returnData.
     */
    private static final String KEY_FIELDEXP = "fieldexp";
    /**
     * Row field holding the filter expression as JSON text.
     */
    private static final String KEY_FFILTER = "filter";
    private static final String KEY_FFILTERDESCRIPTION = "ffilterdescription";
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    /**
     * Custom parameter under which the caller passes the initial filter-set JSON.
     */
    public static final String CACHEKEY_DYNFIELD_FILTERSETJSON = "dynFieldFilterSetJson";
    /**
     * Key used both as a custom parameter and as a page-cache entry; afterCreateNewData fills it
     * with the source bill number.
     */
    private static final String BUILD = "build";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These four keys are the only ones that click dispatches on.
        addClickListeners(KEY_BTNOK, KEY_BTNCANCEL, KEY_FIELDEXPDESC, KEY_FFILTERDESCRIPTION);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置上送的表单分录过滤设置
        String filterJson = (String) this.getView().getFormShowParameter().getCustomParam(CACHEKEY_DYNFIELD_FILTERSETJSON);
        // With a blank or absent parameter the entry keeps the rows it was created with.
        if (!StringUtils.isBlank(filterJson)) {
            // The JSON is parsed as VchExpireDate and handed to setVchFormulaFilterSet, which
            // reads only its items list.
            VchExpireDate expireDate = SerializationUtils.fromJsonString(filterJson, VchExpireDate.class);
            this.setVchFormulaFilterSet(expireDate);
        }
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourceBill");
        if (StringUtils.isNotBlank(sourceBill)) {
            MainEntityType srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            // Two trees are built for the same bill: one cached under fieldexpdesc, and one under
            // ffilterdescription that showConditionForm later sends to the condition form as
            // treenodes.
            this.fillExprFields(srcMainEntityType, KEY_FIELDEXPDESC, null);
            this.fillExprFields(srcMainEntityType, KEY_FFILTERDESCRIPTION, null);
        }
        // sourceBill may be null here; whatever it holds is copied into the page cache under
        // "build" on the next line.
        this.getView().getFormShowParameter().setCustomParam(BUILD, sourceBill);
        this.getPageCache().put(BUILD, (String) this.getView().getFormShowParameter().getCustomParam(BUILD));
        // 按类型写入页面缓存
        CacheBuildTree.setPageCacheByType(this.getView().getFormShowParameter(), this.getPageCache());
    }

    /**
     * 填充表达式可用字段数据
     *
     * @param srcMainET
     *            源单单据实体
     * @param cacheKey
     *            缓存Key
     * @param fieldType
     *            字段类型
     */
    private void fillExprFields(MainEntityType srcMainET, String cacheKey, Class<?> fieldType) {
        // A null entity type stores an empty string under cacheKey and writes no non-field entry.
        if (srcMainET == null) {
            this.getPageCache().put(cacheKey, "");
        } else {
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(srcMainET);
            // 是否读取分录实体
            option.setReadEntryEntity(true);
            option.setExprType(ExpressionType.Formula);
            // 字段类型
            option.setFieldType(fieldType);
            // 是否包含内码
            option.setIncludeID(true);
            // Non-leaf nodes go to the page cache under NON_FIELDS plus cacheKey, e.g.
            // "nonFieldsfieldexpdesc", while the built tree goes under cacheKey itself, e.g.
            // "fieldexpdesc".
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            // 将非最底层结点序列化至页面缓存
            this.getPageCache().put(NON_FIELDS + cacheKey, SerializationUtils.toJsonString(result.getNonFields()));
            // 创建根节点。
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            String toJson = SerializationUtils.toJsonString(tree);
            this.getPageCache().put(cacheKey, toJson);
        }
    }

    // 过滤设置，分录字段集合
    protected void setVchFormulaFilterSet(VchFormulaFilterset vchFormulaFilterSet) {
        // The entry is only grown, never shrunk: with 1 row and 3 items, 2 rows are added so that
        // item i lands in row i; with 3 rows and 2 items, row 2 stays as it was.
        int rowCount = this.getModel().getEntryRowCount(ENTRY_VCHSETENTRY);
        if (rowCount < vchFormulaFilterSet.getItems().size()) {
            this.getModel().batchCreateNewEntryRow(ENTRY_VCHSETENTRY, vchFormulaFilterSet.getItems().size() - rowCount);
        }
        for (int i = 0; i < vchFormulaFilterSet.getItems().size(); i++) {
            VchFormulaFilterSetRow vchFormulaFilterRow = vchFormulaFilterSet.getItems().get(i);
            VchTplExpression fieldExp = vchFormulaFilterRow.getFieldExp();
            if (fieldExp != null) {
                // Here the field expression is stored as JSON text.
                this.getModel().setValue(KEY_FIELDEXP, SerializationUtils.toJsonString(fieldExp), i);

                // When the description text is blank, the translated expression text is shown
                // instead; receiveFilter applies the same rule.
                String fieldExpDesc = fieldExp.getDescription().toString();
                if (StringUtils.isBlank(fieldExpDesc)) {
                    fieldExpDesc = fieldExp.getExprTran();
                }
                this.getModel().setValue(KEY_FIELDEXPDESC, fieldExpDesc, i);
            }

            VchTplExpression filterObj = vchFormulaFilterRow.getFilterSet();
            if (filterObj != null) {
                this.getModel().setValue(KEY_FFILTER, SerializationUtils.toJsonString(filterObj), i);

                String dsp = filterObj.getDescription().toString();
                if (StringUtils.isBlank(dsp)) {
                    dsp = filterObj.getExprTran();
                }
                this.getModel().setValue(KEY_FFILTERDESCRIPTION, dsp, i);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        // A click on any other control falls through the switch and does nothing.
        switch (ctlSource.getKey()) {
        case KEY_FIELDEXPDESC:
            this.showFormulaForm();
            break;
        case KEY_FFILTERDESCRIPTION:
            this.showConditionForm();
            break;
        case KEY_BTNCANCEL:
            this.getView().close();
            break;
        case KEY_BTNOK:
            // Data is returned before the view closes; cancel closes without returning anything.
            this.returnData();
            this.getView().close();
            break;
        }
    }

    // 确定后回传数据
    private void returnData() {
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY_VCHSETENTRY);
        // An empty entry returns without calling returnDataToParent at all.
        if (entity.isEmpty()) {
            return;
        }
        DynamicExtractFieldValueSetData fieldValueData = new DynamicExtractFieldValueSetData();
        List<DynamicExtractFieldValueSet> fieldValueSetList = new ArrayList<>(entity.size());
        // Rows with a blank field setting are skipped, e.g. rows 0 blank, 1 and 2 filled give two
        // sets with branch seqs 1 and 2, and the branch id is taken from row 1's set.
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject row = entity.get(i);
            String fieldExp = row.getString(KEY_FIELDEXP);
            String filterStr = row.getString(KEY_FFILTER);
            if (!StringUtils.isBlank(fieldExp)) {
                DynamicExtractFieldValueSet fieldValueSet =
                        (DynamicExtractFieldValueSet) SerializationUtils.deSerializeFromBase64(fieldExp);
                // The branch seq is the row index, not the position in fieldValueSetList, so
                // skipped rows leave gaps.
                fieldValueSet.setBranchSeq(i);
                fieldValueSet.setExpressionValue(filterStr);
                fieldValueSetList.add(fieldValueSet);
                if (fieldValueSetList.size() == 1) {
                    // Only the first kept set supplies the branch id; its id is cast to Long.
                    fieldValueData.setBranchId((Long) fieldValueSet.getId());
                }
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        // If no row has a field setting, an empty map is returned. Otherwise multiBranch is set
        // and the description returned is always row 0's, whichever rows were kept.
        if (!fieldValueSetList.isEmpty()) {
            fieldValueData.setMultiBranch(true);
            fieldValueData.setFieldValueSetList(fieldValueSetList);
            // 序列化取值数据
            String dataStr = SerializationUtils.serializeToBase64(fieldValueData);
            result.put("dynFldVal", dataStr);
            // 显示字段描述
            result.put("dynFldDesc", this.getModel().getValue(KEY_FIELDEXPDESC, 0));
        }
        this.getView().returnDataToParent(result);
    }

    // 分录行过滤设置
    private void showConditionForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_condition");
        // The current row's filter JSON is passed so that the editor opens on the existing
        // condition.
        int row = this.getModel().getEntryCurrentRowIndex(ENTRY_VCHSETENTRY);
        String conditionJson = (String) this.getModel().getValue(KEY_FFILTER, row);
        showParameter.getCustomParams().put("formula", conditionJson);
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourceBill");
        showParameter.getCustomParams().put("entitynumber", sourceBill);
        // This tree exists only if afterCreateNewData had a source bill to build it from.
        showParameter.getCustomParams().put("treenodes", this.getPageCache().get(KEY_FFILTERDESCRIPTION));
        showParameter.setCustomParam("ai_vchtemplatecachekey",
                EntityFieldUtil.getCacheValueFromFormParameter(this.getView()));
        showParameter.setCustomParam("ai_button_key", "ai_expression-fvchtypedesc");
        String funcsXML = this.getPageCache().get("functiontypes");
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        // 按类型设置构建参数
        CacheBuildTree.setBuildByType(showParameter, this.getPageCache());
        // 设置为窗口页面
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_FFILTERDESCRIPTION));
        // The action id set on the line above routes the editor's result to receiveFilter in
        // closedCallBack.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    // 分录行取数字段设置
    private void showFormulaForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_dyn_extfld_setdetail");
        // This action id routes the result to receiveExpressionSet in closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_FIELDEXPDESC));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The caller's source-page parameters are passed on to the detail form unchanged.
        showParameter.setCustomParam("sourcePage", this.getView().getFormShowParameter().getCustomParam("sourcePage"));
        showParameter.setCustomParam("sourcePageId",
            this.getView().getFormShowParameter().getCustomParam("sourcePageId"));
        showParameter.setCustomParam("sourcePageField",
            this.getView().getFormShowParameter().getCustomParam("sourcePageField"));
        showParameter.setCustomParam("entryNumber",
            this.getView().getFormShowParameter().getCustomParam("entryNumber"));
        showParameter.setCustomParam("source_bill_field_vals",
            this.getView().getFormShowParameter().getCustomParam("source_bill_field_vals"));
        // 源单信息
        if (kd.fi.v2.fah.utils.StringUtils
            .isNotEmpty((String) this.getView().getFormShowParameter().getCustomParam("sourceBill"))) {
            // sourceBill is passed on only when it is non-empty; otherwise the detail form gets no
            // such parameter.
            showParameter.setCustomParam("sourceBill",
                this.getView().getFormShowParameter().getCustomParam("sourceBill"));
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Action ids are compared without regard to case.
        if (KEY_FIELDEXPDESC.equalsIgnoreCase(actionId)) {
            // 接收字段取值设置数据
            this.receiveExpressionSet(closedCallBackEvent);
        }
        // The condition form returns a JSON string of VchReturnData; its dataStr carries the
        // filter JSON.
        if (KEY_FFILTERDESCRIPTION.equalsIgnoreCase(actionId)
                && closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String) closedCallBackEvent.getReturnData();
            VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
            // 接收过滤设置数据
            this.receiveFilter(retData.getDataStr());
        }
    }

    // 接收字段取值设置数据
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            // The result is written to whichever row is current when the child form closes.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_VCHSETENTRY);
            // A blank map or a blank dynFldVal clears both the setting and its description on that
            // row.
            if (StringUtils.isBlank(returnData) || StringUtils.isBlank((String)returnData.get("dynFldVal"))) {
                this.getModel().setValue(KEY_FIELDEXP, "", rowIndex);
                this.getModel().setValue(KEY_FIELDEXPDESC, "", rowIndex);
            } else {
                String dataStr = (String)returnData.get("dynFldVal");
                DynamicExtractFieldValueSet fieldValueSet = 
                    (DynamicExtractFieldValueSet)SerializationUtils.deSerializeFromBase64(dataStr);
                // The set is re-stamped with the current row index and serialized back to base64,
                // the form that returnData reads.
                fieldValueSet.setBranchSeq(rowIndex);
                this.getModel().setValue(KEY_FIELDEXP, SerializationUtils.serializeToBase64(fieldValueSet), rowIndex);
                this.getModel().setValue(KEY_FIELDEXPDESC, returnData.get("dynFldDesc"), rowIndex);
            }
        }
    }
    
    // 接收取值过滤数据
    private void receiveFilter(String filterJson) {
        int row = this.getModel().getEntryCurrentRowIndex(ENTRY_VCHSETENTRY);
        // A blank filter clears both the filter and its description on the row.
        if (StringUtils.isBlank(filterJson)) {
            this.getModel().setValue(KEY_FFILTER, "", row);
            this.getModel().setValue(KEY_FFILTERDESCRIPTION, "", row);
        } else {
            VchTplExpression filterObj = SerializationUtils.fromJsonString(filterJson, VchTplExpression.class);
            // The raw JSON is stored as received; it is parsed only to get the description.
            this.getModel().setValue(KEY_FFILTER, filterJson, row);
            String dsp = filterObj.getDescription().toString();
            if (StringUtils.isBlank(dsp)) {
                dsp = filterObj.getExprTran();
            }
            this.getModel().setValue(KEY_FFILTERDESCRIPTION, dsp, row);
        }
    }
}
