package kd.fi.ai.formplugin;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.EntityFieldUtil;

public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    private Boolean IsPropertyChanged = Boolean.TRUE;

    /**
     * Collects the ancestor org ids of id into idArr, walking up only through structures whose
     * view tree type is "10". idArr is a Set, so the same parent found by both lookups below is
     * stored once.
     */
    private void getParentData(Long id, Set<Long> idArr) {
        QFilter idFilter = new QFilter("org", "=", id);
        QFilter[] filters = {idFilter};
        Map<Object, DynamicObject> bosOrgStructureMap = BusinessDataServiceHelper
                .loadFromCache("bos_org_structure", "parent, view.treetype", filters);
        Iterator<Map.Entry<Object, DynamicObject>> entries = bosOrgStructureMap.entrySet()
                .iterator();
        while (entries.hasNext()) {
            Map.Entry<Object, DynamicObject> entry = entries.next();
            DynamicObject orgInfo = entry.getValue();
            if (orgInfo != null) {
                String viewType = orgInfo.getString("view.treetype");
                if (StringUtils.isNotEmpty(viewType) && viewType.equals("10")) {
                    if (null != orgInfo.get("parent")) {
                        DynamicObject parent = (DynamicObject) orgInfo.get("parent");
                        Long parentPkValue = (Long) parent.getPkValue();
                        idArr.add(parentPkValue);
                        this.getParentData(parentPkValue, idArr);
                    } else {
                        // A structure with no parent ends the whole walk here, so the
                        // single-record lookup below is skipped as well.
                        return;
                    }
                }
            }
        }
        // A second lookup with the same filter. Its parent is added and walked again, which adds
        // nothing new to the set.
        DynamicObject bosOrgStructure = BusinessDataServiceHelper
                .loadSingle("bos_org_structure", "parent, view.treetype", filters);
        if (bosOrgStructure != null) {
            String viewType = bosOrgStructure.getString("view.treetype");
            if (StringUtils.isNotEmpty(viewType) && viewType.equals("10")) {
                idArr.add(bosOrgStructure.getLong("parent"));
                this.getParentData(bosOrgStructure.getLong("parent"), idArr);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent arg0) {
        super.confirmCallBack(arg0);
        String callBackId = arg0.getCallBackId();
        // The page closes only when the user answers Cancel.
        if (callBackId.equals("closeCurrentPage")) {
            if (MessageBoxResult.Cancel.equals(arg0.getResult())) {
                getView().close();
            }
        } else if (callBackId.equals("switchmainorg")) {
            // No builds a fresh template for the new org with default values, and keeps only the
            // source bill and event class.
            if (arg0.getResult() == MessageBoxResult.No) {
                //create new org accountTemplate data object
                IDataModel model = this.getModel();
                DynamicObject newData = ORM.create()
                        .newDynamicObject(model.getDataEntityType());
                Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
                if (sourceTuple.item1) {
                    newData.set("eventclass", model.getValue("eventclass"));
                    newData.set("isevent", true);//标识为事件驱动
                }
                newData.set("fsourcebill", model.getValue("fsourcebill"));
                newData.set("createorg", this.getPageCache().get("newOrg"));
                //chanage default value
                newData.set("attachment", "auto");
                newData.set("buildvchgen", "2");
                newData.set("voucherstatus", "1");
                newData.set("funiontype", "0");
                newData.set("fentryorder", "1");
                DataEntityPropertyCollection properties = newData.getDynamicObjectType()
                        .getProperties();
                String status = (String) this.getView().getFormShowParameter()
                        .getCustomParam("status");
                if ("COPY".equals(status)) {
                    Set<String> set = new HashSet<>();
                    set.add("number");
                    set.add("fdescription");
                    set.add("fvchtypedesc");
                    set.add("fvchtype");
                    // In COPY status only number, description and voucher type fields are reset
                    // from the fresh object. Entry rows and all other values of the copied
                    // template are kept.
                    for (IDataEntityProperty prop : properties) {
                        // indexOf matches any property whose name contains these words, not only
                        // exact names, so all of them keep their current model values.
                        if (prop.getName().indexOf("createorg") == -1
                                && prop.getName().indexOf("bizgroupentry") == -1
                                && set.contains(prop.getName())) {
                            model.setValue(prop.getName(), newData.get(prop));
                        }
                    }
                } else {
                    // Outside COPY status every property except org and group entries is reset to
                    // the fresh defaults. Then all voucher entry rows are dropped.
                    for (IDataEntityProperty prop : properties) {
                        if (prop.getName().indexOf("createorg") == -1
                                && prop.getName().indexOf("bizgroupentry") == -1) {
                            model.setValue(prop.getName(), newData.get(prop));
                        }
                    }
                    int count = getModel().getEntryRowCount("vchentry");
                    // Rows are deleted from the last index down, so the lower indexes still to be
                    // deleted do not shift.
                    for (int i = count - 1; i >= 0; i--) {
                        getModel().deleteEntryRow("vchentry", i);
                    }
                }
                this.loadBookType();
                model.beginInit();
                model.endInit();
                model.updateCache();
            } else if (arg0.getResult() == MessageBoxResult.Yes) {
                IDataModel model = this.getModel();
                model.setValue("number", null);
                model.setValue("fdescription", null);
                clearRelationInfo();
            } else {
                // Any other answer puts back the org cached before the switch.
                resetOrg(this.getPageCache().get("oldOrg"));
            }
        } else if ("acctable".equals(callBackId)) {
            String newTableId = this.getPageCache().get("newacctableId");
            // For both No and Yes, the common assist field then follows the newly chosen account
            // table.
            if (arg0.getResult() == MessageBoxResult.No) {
                int count = getModel().getEntryRowCount("vchentry");
                for (int i = count - 1; i >= 0; i--) {
                    getModel().deleteEntryRow("vchentry", i);
                }
                visableComassistField(Long.parseLong(newTableId));
            } else if (arg0.getResult() == MessageBoxResult.Yes) {
                getModel().setValue("number", null);
                getModel().setValue("fdescription", null);
                clearRelationInfo();
                visableComassistField(Long.parseLong(newTableId));
            } else {
                String oldTable = this.getPageCache().get("oldacctable");
                // Cancel puts back the previous account table only if one was cached.
                if (oldTable != null) {
                    getModel().setValue("faccttableid", oldTable);
                }
            }

        } else if ("switchbooktype".equals(callBackId)) {//切帐套类型
            if (arg0.getResult() == MessageBoxResult.No) {
                int count = getModel().getEntryRowCount("vchentry");
                for (int i = count - 1; i >= 0; i--) {
                    getModel().deleteEntryRow("vchentry", i);
                }
                // Changing the book type always clears the account table, whether or not the rows
                // are kept.
                getModel().setValue("faccttableid", null);
            } else if (arg0.getResult() == MessageBoxResult.Yes) {
                clearRelationInfo();
                getModel().setValue("faccttableid", null);
            } else {
                //back to old
                List<Long> oldTypes = SerializationUtils
                        .fromJsonString(this.getPageCache().get("pagebooktype"), List.class);
                // This flag is in the page cache only while the old book types are written back.
                // It is removed right after the write.
                this.getPageCache().put("bookTypeCaching", "true");
                getModel().setValue("booktype", oldTypes.toArray());
                this.getPageCache().remove("bookTypeCaching");
            }
        } else if ("viewTemplete".equals(callBackId)) {
            MessageBoxResult result = arg0.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
            }
        } else if ("EditIsOk".equals(callBackId)) {
            MessageBoxResult result = arg0.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                // isOk is set back to null after the click whatever the answer, so it holds "ok"
                // only while the btnmodify click runs.
                this.getPageCache().put("isOk", "ok");
                Toolbar bar = (Toolbar) this.getView().getControl("toolbarap");
                bar.itemClick("btnmodify", "");
            }
            this.getPageCache().put("isOk", null);
        }

    }

    /**
     * The common assist description is enabled and shown only when the account table has common
     * assist items.
     */
    private void visableComassistField(Long accttableId) {
        List<CommonAssistItem> comAssist = AiCommonFieldUtils.getComAssist(accttableId);
        if (comAssist.isEmpty()) {
            this.getView().setEnable(false, "fcomassistdesc");
            this.getView().setVisible(false, "fcomassistdesc");
        } else {
            this.getView().setEnable(true, "fcomassistdesc");
            this.getView().setVisible(true, "fcomassistdesc");
        }
    }

    /**
     * Blanks the relation settings and their descriptions on every row. The rows themselves are
     * kept.
     */
    private void clearRelationInfo() {
        IDataModel model = this.getModel();
        int count = getModel().getEntryRowCount("vchentry");
        for (int i = count - 1; i >= 0; i--) {
            model.setValue("mainfasstdesc", "", i);
            model.setValue("mainfassts", "", i);
            model.setValue("cashflowdesc", "", i);
            model.setValue("cashflowvalue", "", i);
            model.setValue("faccountdesc", "", i);
            model.setValue("faccounts", "", i);
            model.setValue("fasstdesc", "", i);
            model.setValue("fassts", "", i);

            model.setValue("fcomassist", "", i);
            model.setValue("fcomassistdesc", "", i);

        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        IDataModel model = this.getModel();
        int rowindex = e.getInsertRow();
        if (rowindex < 0) {
            // 在页面末尾新增行；行索引=分录总数-1
            rowindex = model.getEntryRowCount("vchentry") - 1;
        }
        String operate = this.getPageCache().get("operateos");
        // Copied rows keep their values. Only rows added in other ways get the defaults.
        if (!"copyrow_vchentry".equals(operate)) {
            defaultRowValueSetting(rowindex, readSrcMainET());
        }
        DynamicObject bill = (DynamicObject) this.getModel().getValue("fsourcebill");
        String entityNumber = bill == null ? null : bill.getString("number");
        // The check covers only rows copied in templates whose source bill number is
        // fr_manualtallybill, compared ignoring case.
        if ("copyrow_vchentry".equals(operate) && "fr_manualtallybill"
                .equalsIgnoreCase(entityNumber)) {
            // 如果来源单据是手工核算单的复制分录行的情况，则需要判断取值层面的设置
            setFrManultallyBillSetting(rowindex);
        }

    }

    /**
     * 针对来源单据为手工核算单的模版，对复制出来的分录数据校验取值层面的设置，并设置相应辅助字段是否可编辑。
     */
    private void setFrManultallyBillSetting(int rowIndex) {
        DynamicObject vchEntryRow = this.getModel().getEntryRowEntity("vchentry", rowIndex);
        String strAccts = vchEntryRow.getString("faccounts");
        // A blank account setting leaves the enable state as it is. The same holds for a blank
        // cash flow setting below.
        if (StringUtils.isNotBlank(strAccts)) {
            // The asset description stays editable unless the account expression is exactly
            // "account" or "account.id", ignoring case and outer spaces.
            VchTplAccts acctSet = SerializationUtils.fromJsonString(strAccts, VchTplAccts.class);
            if (!"account.id".equalsIgnoreCase(acctSet.getExp().trim())
                    && !"account".equalsIgnoreCase(acctSet.getExp().trim())) {
                this.getView().setEnable(true, rowIndex, "fasstdesc");
            } else {
                this.getView().setEnable(false, rowIndex, "fasstdesc");
            }
        }
        String cashflowValue = vchEntryRow.getString("cashflowvalue");
        if (StringUtils.isNotBlank(cashflowValue)) {
            VchTplCashflow cf = SerializationUtils
                    .fromJsonString(cashflowValue, VchTplCashflow.class);
            // The main asset description is locked when the cash flow expression is "maincfitem"
            // or "maincfitem.id".
            if (!"maincfitem.id".equalsIgnoreCase(cf.getExp().trim())
                    && !"maincfitem".equalsIgnoreCase(cf.getExp().trim())) {
                this.getView().setEnable(true, rowIndex, "mainfasstdesc");
            } else {
                this.getView().setEnable(false, rowIndex, "mainfasstdesc");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        //operate key
        this.getPageCache().put("operateos", operateKey);
        this.createDynamicFieldEdit();
        if ("delrow_vchentry".equals(operateKey)) {
            int allRow = this.getModel().getEntryRowCount("vchentry");
            int currentRow = this.getModel().getEntryCurrentRowIndex("vchentry");
            // shift the row caches after the deleted row up by one
            for (int i = currentRow; i < allRow; i++) {
                String cacheTmp = this.getPageCache().get("vch" + i);
                if (i != currentRow) {
                    this.getPageCache().put("vch" + (i - 1), cacheTmp);
                }
            }
        }
    }

    /**
     * Opens the expression form as a modal dialog. It passes the current expression as dynamic
     * text, with the description stored under the default language. The close callback id is
     * descFldKey.
     */
    private void showExpressionForMatch(String expressionFldKey, String entityNumber,
            String descFldKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_expression");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String expression = (String) this.getModel().getValue(expressionFldKey);
        String descFldValue = (String) this.getModel().getValue(descFldKey);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.DynamicText);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String exprJson = SerializationUtils.toJsonString(exprObj);
        showParameter.setCustomParam("expression", exprJson);
        String id = this.readSourceBill();
        String isEvent = this.getPageCache().get("event");
        setShowParameter(showParameter, isEvent, id, "expressionForMatch");
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -4);
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);
        DynamicObject bill = (DynamicObject) this.getModel().getValue("fsourcebill");
        if (bill != null) {
            showParameter.getCustomParams()
                    .put("entitynumber", bill.getString("number"));
        }

        // The form is customised as "event" when the event flag is set in the page cache, and as
        // "bill" otherwise.
        customiseXML(this.getPageCache(), showParameter,
                StringUtils.isNotBlank(isEvent) ? "event" : "bill");

        CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void rateChangeEvent(ChangeData data) {
        String newVal = (String) data.getNewValue();
        String oldVal = (String) data.getOldValue();
        int rowindex = data.getRowIndex();
        int count = this.getModel().getEntryRowCount("vchentry");
        // Changes outside the entry rows, such as a header change with row index -1, are ignored.
        if (rowindex >= 0 && rowindex < count) {
            String currency = (String) this.getModel().getValue("foricurrency", rowindex);
            // Rate type "1" is rejected when the row currency is not the book currency
            // placeholder, and the old value is restored.
            if (!"@bookCurrencyID".equals(currency) && "1".equals(newVal)) {
                // IsPropertyChanged is FALSE only while the old rate type is written back. It is
                // TRUE again straight after.
                IsPropertyChanged = Boolean.FALSE;
                this.getView().showTipNotification(ResManager.loadKDString(
                        "凭证模板设置币种为单据币种时，汇率类型仅支持选择“单据汇率”或“账簿默认汇率”。",
                        "VchTemplateEdit_5", "fi-ai-formplugin"));
                this.getModel().setValue("frate", oldVal, rowindex);
                IsPropertyChanged = Boolean.TRUE;
            }
        }
    }

    private Boolean checkTplValidate() {
        return Boolean.TRUE;

    }

    /**
     * The date form gets a per-row cache key and the row's entity when isEntry is true. Otherwise
     * it gets the "head" key and the source bill.
     */
    private void showExpireDateSet(String name, String desc, boolean isEntry) {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_formulafilterset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("日期设置", "VchTemplateEdit_30", "fi-ai-formplugin"));
        String vchExpireDateJson;
        String cacheKey;
        if (isEntry) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
            vchExpireDateJson = (String) this.getModel().getValue(name, rowIndex);
            cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
            showParameter.setCustomParam("srcMainEntityType", "expireDateSetBody");
            String stringId = this.getCurrentryRowEntityName(rowIndex);
            String id = this.readSourceBill();
            String isEvent = this.getPageCache().get("event");
            // The row's own entity is used only when it is set and differs from the source bill.
            if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
                setShowParameter(showParameter, isEvent, id, null);
            } else {
                setShowParameter(showParameter, isEvent, stringId, null);
            }

        } else {
            vchExpireDateJson = (String) this.getModel().getValue(name);
            cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", "head");
            showParameter.setCustomParam("srcMainEntityType", "expireDateSetHead");
            String id = this.readSourceBill();
            String isEvent = this.getPageCache().get("event");
            setShowParameter(showParameter, isEvent, id, null);
        }
        showParameter.setCustomParam("formulaFilterSetJson", vchExpireDateJson);
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_formulafilterset-" + desc);
        // isHead is the inverse of isEntry.
        showParameter.setCustomParam("isHead", !isEntry);
        CloseCallBack closeCallBack = new CloseCallBack(this, desc);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void receiveExpireDate(ClosedCallBackEvent closedCallBackEvent, String name,
            String desc, boolean isEntry) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        // A null or empty return means nothing was sent back, and the fields stay as they are.
        // Whitespace-only text passes this check and clears the fields below.
        if (StringUtils.isNotEmpty(returnStr)) {
            if (StringUtils.isBlank(returnStr)) {
                int row;
                if (isEntry) {
                    row = this.getModel().getEntryCurrentRowIndex("vchentry");
                    this.getModel().setValue(name, "", row);
                    this.getModel().setValue(desc, "", row);
                } else {
                    this.getModel().setValue(name, "");
                    this.getModel().setValue(desc, "");
                }
            } else {
                VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchExpireDate expireDate = SerializationUtils.fromJsonString(retData.getDataStr(), VchExpireDate.class);
                // Uses the same key suffix as showExpireDateSet: the current row index for
                // entries, "head" otherwise.
                String suffix = isEntry ? this.getModel().getEntryCurrentRowIndex("vchentry") + "" : "head";
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", suffix);
                int row;
                // An empty item list clears the field, its description and the cached data. A
                // non-empty list stores the JSON and its description.
                if (expireDate.getItems().size() == 0) {
                    if (isEntry) {
                        row = this.getModel().getEntryCurrentRowIndex("vchentry");
                        this.getModel().setValue(name, "", row);
                        this.getModel().setValue(desc, "", row);
                    } else {
                        this.getModel().setValue(name, "");
                        this.getModel().setValue(desc, "");
                    }
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                } else {
                    String description = expireDate.getDescriptionString();
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                    if (isEntry) {
                        row = this.getModel().getEntryCurrentRowIndex("vchentry");
                        this.getModel().setValue(name, retData.getDataStr(), row);
                        this.getModel().setValue(desc, description, row);
                    } else {
                        this.getModel().setValue(name, retData.getDataStr());
                        this.getModel().setValue(desc, description);
                    }
                }
            }
        }


    }

    private void showMainAsstsSetForm() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_vchmainasst");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String acctsJson = (String) this.getModel().getValue("cashflowvalue", rowIndex);
        String acctsDescJson = (String) this.getModel().getValue("cashflowdesc", rowIndex);
        // Main assets can only be set after a cash flow item is chosen. Without one, a message is
        // shown and no form opens.
        if (StringUtils.isBlank(acctsDescJson)) {
            this.getView().showMessage(ResManager
                    .loadKDString("请设置现金流量项目。", "VchTemplateEdit_31", "fi-ai-formplugin"));
            return;
        }
        VchTplCashflow vchTplCash = SerializationUtils.fromJsonString(acctsJson, VchTplCashflow.class);
        String asstsJson = (String) this.getModel().getValue("mainfassts", rowIndex);
        VchTplMainAsst mainAssts = null;
        // With no saved main assets, the form starts from an empty setting.
        if (StringUtils.isBlank(asstsJson)) {
            mainAssts = new VchTplMainAsst();
        } else {
            mainAssts = SerializationUtils.fromJsonString(asstsJson, VchTplMainAsst.class);
        }
        // 若存在；应于核算对象保持一致。
        updateMainAsstFromCash(vchTplCash, mainAssts);
        showParameter.setCustomParam("vchassts", SerializationUtils.toJsonString(mainAssts));
        showParameter.setCustomParam("accttype", vchTplCash.getSourcetype());
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
        if (createorg != null) {
            showParameter.setCustomParam("orgid", createorg.getPkValue());
        }
        showParameter
                .setCustomParam("origin", SerializationUtils.toJsonString(this.updateMainAsstTypeId(vchTplCash)));
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_vchmainasst-mainfasstdesc");
        showParameter.setCustomParam("ai_row_index", rowIndex);
        showParameter.getCustomParams().put("treenodes", this.getPageCache().get("fdcvalue"));
        String stringId = this.getCurrentryRowEntityName(rowIndex);
        String id = this.readSourceBill();
        String isEvent = this.getPageCache().get("event");
        if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, id, null);
        } else {
            setShowParameter(showParameter, isEvent, stringId, null);
        }
        // Results come back under the mainfasstdesc callback id.
        CloseCallBack closeCallBack = new CloseCallBack(this, "mainfasstdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
}
