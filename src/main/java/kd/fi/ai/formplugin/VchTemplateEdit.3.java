package kd.fi.ai.formplugin;
import java.util.EventObject;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplComAssist;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheKey;

/**
 * 凭证模板界面插件类
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {
    /**
     * 扩展模板相关字段
     */
    private Set<String> extTplHeadFieldKey;
    /**
     * Read by click and closedCallBack only after loadExtFieldInfo has run at the start of each
     * handler.
     */
    private Set<String> extTplEntryFieldKey;

    /**
     * Opens the settings popup that matches the clicked control; each popup's close key is handled
     * in closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();

        // 加载扩展模板的字段信息
        loadExtFieldInfo();

        //判断是否表体字段
        String key = ctlSource.getKey();
        DynamicProperty property = this.getModel().getDataEntityType().getProperty(key);
        // A key that is not a head property is treated as a voucher entry field, so the flag is
        // "true" for entry controls and "" for head controls.
        this.getPageCache().put("isvoucherentry", property != null ? "" : "true");

        // The two extension key sets are filled by loadExtFieldInfo above, so that call must stay
        // first; the fixed keys are tested before them and win on a clash.
        String nodescKey = trimKey(key);
        if (ctlSource.getKey().equalsIgnoreCase("foriamountdesc")) {
            showFormulaForm("vchentry", "foriamount", "foriamountdesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("flocalamountdesc")) {
            showFormulaForm("vchentry", "flocalamount", "flocalamountdesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("quantitydesc")) {
            showFormulaForm("vchentry", "quantity", "quantitydesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("pricedesc")) {
            showFormulaForm("vchentry", "price", "pricedesc", "isAmount");
        } else if (extTplHeadFieldKey.contains(nodescKey)) {
            showFormulaForm("vchentry", nodescKey, key, getPageCache().get("fdcvalue"));
        } else if (extTplEntryFieldKey.contains(nodescKey)) {
            showFormulaForm("vchentry", nodescKey, key, getFieldBySrcType("fdcvalue"));
        } else if (ctlSource.getKey().equalsIgnoreCase("fbillfilterdesc")) {
            showConditionForm("bizgroupentry", "fbillfiltercontext", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fdatascopedesc")) {
            showConditionForm("vchentry", "fdatascope", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("conditiondesc")) {
            showConditionForm(null, "condition", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fexplanationdesc")) {
            showExpressionSetForm("vchentry", "fexplanation", "fexplanationdesc", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fbusinessnumdesc")) {
            showExpressionSetForm("vchentry", "fbusinessnum", "fbusinessnumdesc", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("freferencedesc")) {
            showExpressionSetForm("freference", "freferencedesc", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fmatchfieldname")) {
            showExpressionForMatch("fmatchfieldkey", getPageCache().get("flocalamount"), "fmatchfieldname");
        } else if (ctlSource.getKey().equalsIgnoreCase("expiredatedesc")) {
            showExpireDateSet("expiredate", "expiredatedesc", true);
        } else if (ctlSource.getKey().equalsIgnoreCase("fvoucherdatedesc")) {
            showExpireDateSet("fvoucherdate2", "fvoucherdatedesc", false);
        } else if (ctlSource.getKey().equalsIgnoreCase("fbizDatedesc")) {
            showExpireDateSet("fbizDate2", "fbizDatedesc", false);
        } else if (ctlSource.getKey().equalsIgnoreCase("fratedesc")) {
            showForm("ai_vchtemplate_rate", "fratenew", "fratedesc");
        } else if (ctlSource.getKey().equalsIgnoreCase("fdcdesc")) {
            showVchDc();
        } else if (ctlSource.getKey().equalsIgnoreCase("faccountdesc")) {
            showAcctsSetForm();
        } else if ("recommonfield".contains(nodescKey)) {
            showReCommonField();
        } else if (key.equalsIgnoreCase("fvchtypedesc")) {
            showVchGroupSet();
        } else if (ctlSource.getKey().equalsIgnoreCase("cashflowdesc")) {
            showCashflowForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("fasstdesc")) {
            showAsstsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("fcreatordesc")) {
            showCreatorForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("mainfasstdesc")) {
            showMainAsstsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("measureunitdesc")) {
            showMeasureUnitForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("entrymergeoptiondesc")) {
            showEnryMergeOption();
        } else if ("commonfield".contains(nodescKey)) {
            showCommonField();
        } else if (ctlSource.getKey().equalsIgnoreCase("newsortorderdesc")) {
            showNewSortOption();
        } else if (ctlSource.getKey().equalsIgnoreCase("fcomassistdesc")) {
            showComAssistForm();
        }
    }

    /**
     * 显示 凭证辅助项
     */
    private void showComAssistForm() {

        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_comassist");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");

        // Both values come from the current "vchentry" row, while the account table and
        // organisation are head values.
        Object comassist = this.getModel().getValue("fcomassist", rowIndex);
        Object comassistdesc = this.getModel().getValue("fcomassistdesc", rowIndex);
        showParameter.setCustomParam("fcomassist", comassist);
        showParameter.setCustomParam("fcomassistdesc", comassistdesc);
        showParameter.setCustomParam("accounttableid", this.getModel().getValue("faccttableid_id"));
        showParameter.setCustomParam("orgId", this.getModel().getValue("createorg_id"));

        String id = this.readSourceBill();
        String stringId = this.getCurrentryRowEntityName(rowIndex);

        // The event flag is removed after being passed on, so it reaches only this popup; the
        // other popups read it without removing it.
        String event = this.getPageCache().get("event");
        if (StringUtils.isNotBlank(event)) {
            showParameter.setCustomParam("event", event);
            this.getPageCache().remove("event");
        }
        // The current row's entity name is passed as the build source when it is set and differs
        // from the source bill; otherwise the source bill id is used. The other row-based popups
        // follow the same rule.
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            showParameter.setCustomParam("build", stringId);
        } else {
            showParameter.setCustomParam("build", id);
        }

        // This action id is matched with equals in closedCallBack, so it must keep this exact
        // case.
        CloseCallBack closeCallBack = new CloseCallBack(this, "ai_comassist");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    private void showForm(String formId, String field, String callbackKey) {
        DynamicObject sourcebill = (DynamicObject) this.getModel().getValue("fsourcebill");
        // Without a source bill the popup is not opened and only a message is shown.
        if (sourcebill == null) {
            this.getView().showMessage(ResManager.loadKDString("请先选择来源单据。", "VchTemplateEdit_4", "fi-ai-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("data", this.getModel().getValue(field));
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String currency = (String) this.getModel().getValue("foricurrency", rowIndex);
        // True only when the row's original currency holds the "@bookCurrencyID" placeholder,
        // compared ignoring case.
        boolean isBookCurrency = "@bookCurrencyID".equalsIgnoreCase(currency);
        showParameter.setCustomParam("isBookCurrency", isBookCurrency);
        // The template cache entry is kept per entry row, so the row index picks which cached
        // value the popup receives.
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        // Tells the popup which button opened it, as formId and callback key joined by "-", for
        // example "ai_vchtemplate_rate-fratedesc".
        showParameter.setCustomParam("ai_button_key", formId + "-" + callbackKey);

        String stringId = this.getCurrentryRowEntityName(rowIndex);
        String id = this.readSourceBill();
        String isEvent = getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            this.setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            this.setShowParameter(showParameter, isEvent, id, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, callbackKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showEnryMergeOption() {
        // Built fresh rather than from getFormShowParameter, and given only the stored option
        // JSON, with no source bill or row context.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_entrymergeoption");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchDcJson = (String) this.getModel().getValue("entrymergeoption");
        showParameter.setCustomParam("entrymergeoption", vchDcJson);

        CloseCallBack closeCallBack = new CloseCallBack(this, "entrymergeoptiondesc");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    private void showNewSortOption() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_newsortorder");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchDcJson = (String) this.getModel().getValue("newsortorder");
        showParameter.setCustomParam("entrynewsortorderoption", vchDcJson);

        CloseCallBack closeCallBack = new CloseCallBack(this, "newsortorderdesc");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    /**
     * 凭证分录中设置现金流量项目
     */
    private void showCashflowForm() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_cashflowitem");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String vchCashflowJson = (String) this.getModel().getValue("cashflowvalue", rowIndex);
        showParameter.setCustomParam("vchcashflowset", vchCashflowJson);
        showParameter.setCustomParam("orgid", this.getModel().getValue("createorg_id"));
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_cashflowitem-cashflowdesc");
        String stringId = this.getCurrentryRowEntityName(rowIndex);
        String id = this.readSourceBill();
        String isEvent = getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            this.setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            this.setShowParameter(showParameter, isEvent, id, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "cashflowdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showCreatorForm() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_vchcreatorset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchMeasureUnitJson = (String) this.getModel().getValue("fcreator");
        showParameter.setCustomParam("vchcreatorset", vchMeasureUnitJson);
        showParameter.setCustomParam("orgid", this.getModel().getValue("createorg_id"));
        // The creator is a head-level setting: it is read without a row index and always built
        // from the source bill id, never from a row entity.
        showParameter.setCustomParam("isHead", true);
        String id = this.readSourceBill();
        String isEvent = getPageCache().get("event");
        this.setShowParameter(showParameter, isEvent, id, null);
        CloseCallBack closeCallBack = new CloseCallBack(this, "fcreatordesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 凭证分录中计量单位设置，类似现金流设置。
     */
    private void showMeasureUnitForm() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_vchmeasureunit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String vchMeasureUnitJson = (String) this.getModel().getValue("measureunitvalue", rowIndex);
        showParameter.setCustomParam("vchmeasureunitset", vchMeasureUnitJson);
        showParameter.setCustomParam("orgid", this.getModel().getValue("createorg_id"));
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_vchmeasureunit-measureunitdesc");
        String stringId = this.getCurrentryRowEntityName(rowIndex);
        String id = this.readSourceBill();
        String isEvent = getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            this.setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            this.setShowParameter(showParameter, isEvent, id, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "measureunitdesc");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);

    }

    /**
     * 弹出借贷方设置的界面
     */
    private void showVchDc() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_dcset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        // The debit and credit setting is held per entry row, so it is read at the current row of
        // "vchentry".
        String vchDcJson = (String) this.getModel().getValue("fdcvalue", rowIndex);
        showParameter.setCustomParam("vchdcset", vchDcJson);
        String stringId = this.getCurrentryRowEntityName(rowIndex);
        String id = this.readSourceBill();
        String isEvent = getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            this.setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            this.setShowParameter(showParameter, isEvent, id, null);
        }

        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_dcset-fdcdesc");
        CloseCallBack closeCallBack = new CloseCallBack(this, "fdcdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The base handler runs first, before the template's own dispatch.
        super.closedCallBack(closedCallBackEvent);

        // 加载扩展模板的字段信息
        loadExtFieldInfo();

        // The action id is the key given to CloseCallBack when the popup was opened. Most ids are
        // matched ignoring case, but "entrymergeoptiondesc", "fratedesc", "newsortorderdesc",
        // "ai_comassist" and "select_previewbill" must match exactly.
        String actionId = closedCallBackEvent.getActionId();

        String nodescActionId = trimKey(actionId);
        if ("fvchtypedesc".equalsIgnoreCase(actionId)) {
            receiveVchGroupSet(closedCallBackEvent);
        } else if ("fbillfiltercontext".equalsIgnoreCase(actionId)) {
            receiveDataScopeSet(closedCallBackEvent, "bizgroupentry", "fbillfiltercontext", "fbillfilterdesc");
        } else if ("faccountdesc".equalsIgnoreCase(actionId)) {
            receiveAcctsSet(closedCallBackEvent);
        } else if ("fasstdesc".equalsIgnoreCase(actionId)) {
            receiveAsstsSet(closedCallBackEvent);
        } else if ("foriamountdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "foriamount", "foriamountdesc");
        } else if ("quantitydesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "quantity", "quantitydesc");
        } else if ("pricedesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "price", "pricedesc");
        } else if ("flocalamountdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "flocalamount", "flocalamountdesc");
        } else if ("fexplanationdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "fexplanation", "fexplanationdesc");
        } else if ("fbusinessnumdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "fbusinessnum", "fbusinessnumdesc");
        } else if ("freferencedesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "freference", "freferencedesc");
        } else if ("fdatascope".equalsIgnoreCase(actionId)) {
            receiveDataScopeSet(closedCallBackEvent, "vchentry", "fdatascope", "fdatascopedesc");
        } else if ("fdcdesc".equalsIgnoreCase(actionId)) {
            receiveDcSet(closedCallBackEvent);
        } else if ("cashflowdesc".equalsIgnoreCase(actionId)) {
            receiveCashflow(closedCallBackEvent);
        } else if ("measureunitdesc".equalsIgnoreCase(actionId)) {
            receiveMeasureUnit(closedCallBackEvent);
        } else if ("fcreatordesc".equalsIgnoreCase(actionId)) {
            receiveCreator(closedCallBackEvent);
        } else if ("condition".equalsIgnoreCase(actionId)) {
            // Null return data means the popup closed without a result, so the condition is left
            // as it was; a blank string clears both fields.
            if (closedCallBackEvent.getReturnData() != null) {
                String returnStr = (String) closedCallBackEvent.getReturnData();
                if (StringUtils.isBlank(returnStr)) {
                    this.getModel().setValue("condition", "");
                    this.getModel().setValue("conditiondesc", "");
                } else {
                    // The return data is JSON twice over: the outer VchReturnData carries dataStr,
                    // which is itself the JSON of a VchTplExpression, and dataStr is stored as it
                    // is.
                    VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                    VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                    this.getModel().setValue("condition", retData.getDataStr());
                    String dsp = filterObj.getDescription().toString();
                    // An expression without a description falls back to its translated expression
                    // text for display.
                    if (StringUtils.isBlank(dsp)) {
                        dsp = filterObj.getExprTran();
                    }
                    this.getModel().setValue("conditiondesc", dsp);
                }
            }
        } else if ("fmatchfieldname".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "fmatchfieldkey", "fmatchfieldname");
        } else if ("entrymergeoptiondesc".equals(actionId)) {//选项按钮
            receiveEntryMergeOption(closedCallBackEvent);
        } else if ("expiredatedesc".equalsIgnoreCase(actionId)) { // 期间规则
            receiveExpireDate(closedCallBackEvent, "expiredate", "expiredatedesc", true);
        } else if ("fvoucherdatedesc".equalsIgnoreCase(actionId)) {//凭证日期规则
            receiveExpireDate(closedCallBackEvent, "fvoucherdate2", "fvoucherdatedesc", false);
        } else if ("fbizDatedesc".equalsIgnoreCase(actionId)) {//业务日期规则
            receiveExpireDate(closedCallBackEvent, "fbizDate2", "fbizDatedesc", false);
        } else if ("mainfasstdesc".equalsIgnoreCase(actionId)) {
            // 主辅核主对象设置
            receiveMainAsstsSet(closedCallBackEvent);
        } else if ("fratedesc".equals(actionId)) {
            this.rateChangeEvent(closedCallBackEvent);
        } else if (extTplHeadFieldKey.contains(nodescActionId)) { // 扩展模板头公式字段
            receiveExpressionSet(closedCallBackEvent, nodescActionId, actionId);
        } else if (extTplEntryFieldKey.contains(nodescActionId)) { // 扩展模板分录公式字段
            receiveExpressionSet(closedCallBackEvent, "vchentry", nodescActionId, actionId);
        } else if ("commonfield".contains(nodescActionId)) {
            receiveCommonSet(closedCallBackEvent);
        } else if ("recommonfield".contains(nodescActionId)) {
            receiveCommonSetcol(closedCallBackEvent);
        } else if ("newsortorderdesc".equals(actionId)) {
            receiveNewSortOption(closedCallBackEvent);
        } else if ("ai_comassist".equals(actionId)) {
            this.receiveComAssits(closedCallBackEvent);
        } else if ("select_previewbill".equals(actionId)) {
            // Null when the list closed without a selection; only the first selected primary key
            // is previewed.
            ListSelectedRowCollection data = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (data != null){
                VchTempletePreVoucher.preViewVoucherUseSelect(this.getView(), getPageCache().get("cache_pkvalue"), data
                        .getPrimaryKeyValues()[0]);
            }
        }
    }

    /**
     * 值处理  辅助属性 数据
     */
    private void receiveComAssits(ClosedCallBackEvent closedCallBackEvent) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        // Null or empty return data leaves both fields unchanged, so the blank branch inside
        // clears them only for a whitespace-only string.
        if (StringUtils.isNotEmpty(returnStr)) {
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue("fcomassistdesc", "");
                this.getModel().setValue("fcomassist", "");
            } else {
                // The description shown comes from the parsed object, while the raw JSON is what
                // gets stored in fcomassist.
                VchTplComAssist vchTplComAssist = SerializationUtils.fromJsonString(returnStr, VchTplComAssist.class);
                String desc = vchTplComAssist.getDesc();
                this.getModel().setValue("fcomassistdesc", desc);
                this.getModel().setValue("fcomassist", returnStr);
            }
        }
    }

    private void receiveCreator(ClosedCallBackEvent closedCallBackEvent) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        // Same rule as receiveComAssits: null or empty keeps the current creator, and only a
        // whitespace-only string clears it.
        if (StringUtils.isNotEmpty(returnStr)) {
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue("fcreator", "");
                this.getModel().setValue("fcreatordesc", "");
            } else {
                VchTplCreator vchTplCreator = SerializationUtils.fromJsonString(returnStr, VchTplCreator.class);
                String desp = vchTplCreator.getDescription();
                this.getModel().setValue("fcreator", returnStr);
                this.getModel().setValue("fcreatordesc", desp);
            }
        }
    }
}
