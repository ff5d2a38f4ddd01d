/*
 * Previews a general-ledger voucher that arrives as JSON in the form's custom parameter "voucher",
 * and lets the user regenerate it from the source bill. getEntityType runs first and rebinds or
 * hides the two common-assist entry fields according to the voucher book's account table.
 * afterCreateNewData then swaps each entry's account for the version valid in the voucher's
 * period, fills the header, batch-creates the entry rows with their expand fields, hides column
 * groups no account needs, and sets the common-assist values row by row. Clicking save opens the
 * modal "ai_genvchtip" form, and closedCallBack turns its returned operation result into either
 * the opened generated vouchers or a tip.
 */
package kd.fi.ai.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.ComAssistData;
import kd.fi.ai.ComAssistResultDataCol;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.SetExpandFieldValueUtil;
import kd.fi.ai.util.TraceSingleVoucherUtil;

/**
 * Keeps no state of its own between events; every input is read again from the form show
 * parameter's custom params, so each handler needs those params to be present.
 */
public class PreViewFomrPlugin extends AbstractFormPlugin {

    /**
     * Key of the custom parameter holding the source bill's entity name; showGenVchTip and
     * closedCallBack both read this key as a literal.
     */
    public static final String PARAM_ENTITYNAME = "entityname";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would never receive events from the "save" button.
        this.addClickListeners(new String[] { "save" });
    }

    /**
     * Reads the book's account table and its common assist items, then edits the "entries" item
     * type of the original entity type before the model is built, so comassist1/comassist2 point
     * at each item's value-source entity and carry its name. If no book row is found, nothing
     * changes. If the table has no items, both fields are disabled and hidden.
     */
    private void preGetComAssistInfo(Long bookId, MainEntityType originalEntityType) {
        DynamicObject bookData =
            QueryServiceHelper.queryOne("gl_accountbook", "accounttable.id", new QFilter("id", "=", bookId).toArray());
        if (bookData != null) {
            Long accounTableId = bookData.getLong("accounttable.id");
            List<CommonAssistItem> comAssist = AiCommonFieldUtils.getComAssist(accounTableId);
            if (comAssist.isEmpty()) {
                this.getView().setEnable(Boolean.valueOf(false), new String[] { "comassist1" });
                this.getView().setEnable(Boolean.valueOf(false), new String[] { "comassist2" });
                this.getView().setVisible(false, new String[] { "comassist1" });
                this.getView().setVisible(false, new String[] { "comassist2" });
            } else {
                EntryProp entryProp = (EntryProp)originalEntityType.getProperty("entries");
                DynamicObjectType entryType = (DynamicObjectType)entryProp.getDynamicCollectionItemPropertyType();
                // Starts with both keys; each configured item removes its key, so whatever is left
                // afterwards has no item and is hidden below.
                Set<String> propVisable = new HashSet<>(2);
                propVisable.add("comassist1");
                propVisable.add("comassist2");
                for (CommonAssistItem cai : comAssist) {
                    int seq = cai.getSeq();
                    // An item with seq 1 configures "comassist1" and one with seq 2 configures
                    // "comassist2"; items with a larger seq are skipped.
                    if (seq <= 2) {
                        String key = "comassist" + seq;
                        propVisable.remove(key);
                        BasedataEdit basedata = (BasedataEdit)this.getView().getControl(key);
                        basedata.setCaption(new LocaleString(cai.getComassistname()));
                        String billentityName = cai.getValuesource().toString();
                        // With value source type "2" the field is bound to
                        // bos_assistantdata_detail instead of the item's own value source.
                        if (cai.getValuesourcetype().equals("2")) {
                            billentityName = "bos_assistantdata_detail";
                        }
                        // Both the base entity id and the complex type are replaced, so the
                        // property's declared entity and its loaded metadata match.
                        BasedataProp property = (BasedataProp)entryType.getProperty(key);
                        property.setBaseEntityId(billentityName);
                        property.setComplexType(
                            EntityMetadataCache.getDataEntityType(billentityName));
                        property.setDisplayName(new LocaleString(cai.getComassistname()));
                    }
                }
                // Example: the table has only an item with seq 1, so "comassist2" is still in the
                // set and gets disabled and hidden here.
                if (propVisable.size() > 0) {
                    for (String prop : propVisable) {
                        this.getView().setEnable(Boolean.valueOf(false), new String[] { prop });
                        this.getView().setVisible(false, new String[] { prop });
                    }
                }
            }
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        Map<String, Object> customParams =
            (Map<String, Object>)this.getView().getFormShowParameter().getCustomParams();
        GLVoucher voucher = SerializationUtils.fromJsonString(customParams.get("voucher") + "", GLVoucher.class);
        MainEntityType originalEntityType = e.getOriginalEntityType();
        preGetComAssistInfo(voucher.getBookId(), originalEntityType);
        // Runs after the entry properties were changed, so the cached model reflects the new base
        // data bindings.
        this.getModel().updateCache();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams =
            (Map<String, Object>)this.getView().getFormShowParameter().getCustomParams();
        GLVoucher voucher = SerializationUtils.fromJsonString(customParams.get("voucher") + "", GLVoucher.class);
        changeAccount(voucher);
        IDataModel model = this.getModel();
        model.setValue("org", voucher.getOrgId());
        model.setValue("period", voucher.getPeriodId());
        model.setValue("booktype", voucher.getBookTypeId());
        model.setValue("vouchertype", voucher.getVchTypeId());
        model.setValue("bizdate", voucher.getBizDate());
        model.setValue("bookeddate", voucher.getBookedDate());
        model.setValue("attachment", voucher.getAttachment());
        model.setValue("textfield", voucher.getDescription());
        model.setValue("localbur", voucher.getLocalcur());
        String templateId = voucher.getTemplateId();
        model.setValue("templateid", templateId);
        DynamicObject dataEntity = model.getDataEntity(true);
        // Header-level expand field values are applied to the data entity using the voucher's org,
        // separately from the per-row expand fields.
        SetExpandFieldValueUtil.setExpandFieldValue(dataEntity, voucher.getExpandFieldValue(), voucher.getOrgId());
        List<GLVoucherEntry> voucherentry = voucher.getEntryRows();
        genVoucherEntry(dataEntity, voucherentry, voucher.getOrgId());

        setEntryVisable(dataEntity.getDynamicObjectCollection("entries"));
        // Any non-null value for this parameter hides the save button, so a preview opened from a
        // voucher template cannot regenerate vouchers.
        Object vpre = customParams.get("vchtemplateprevoucher");
        if (vpre != null) {
            this.getView().setVisible(false, new String[] { "save" });
        }
        setCommonAssistData(voucherentry);
    }

    /**
     * Row index i in the model matches entry i of the list because genVoucherEntry added rows in
     * the same order. For each entry the assist result set is scanned: keys other than the two are
     * ignored, a later match for the same key overwrites an earlier one, and a key with no match
     * is set to null. The view refreshes once, at the end.
     */
    private void setCommonAssistData(List<GLVoucherEntry> voucherentry) {
        int index = 0;
        for (GLVoucherEntry gl : voucherentry) {
            ComAssistResultDataCol comAssist = (ComAssistResultDataCol)gl.getComAssist();
            Object comassist1 = null;
            Object comassist2 = null;
            Set<ComAssistData> result = (Set)comAssist.getResult();
            for (ComAssistData rs : result) {
                String fieldKey = rs.getFieldKey();
                switch (fieldKey) {
                    case "comassist1": {
                        comassist1 = rs.getResult();
                        // Here continue applies to the enclosing for loop, so the scan moves on to
                        // the next result.
                        continue;
                    }
                    case "comassist2": {
                        comassist2 = rs.getResult();
                        continue;
                    }
                }
            }
            this.getModel().setValue("comassist1", comassist1, index);
            this.getModel().setValue("comassist2", comassist2, index);
            ++index;
        }
        this.getView().updateView();
    }

    /**
     * Collects the distinct account ids so that all accounts load in one cached batch call. Each
     * entry is then passed to doChangeAccRef with its own loaded account, which may be null if the
     * id was not found.
     */
    private void changeAccount(GLVoucher voucher) {
        Long periodId = (Long)voucher.getPeriodId();
        Set<Long> accountIds = new HashSet<>(100);
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        List<GLVoucherEntry> entrys = voucher.getEntryRows();
        for (IVoucherEntry entry : entrys) {
            accountIds.add(entry.getAccountId());
        }
        Map<Object, DynamicObject> account =
            BusinessDataServiceHelper.loadFromCache(accountIds.toArray(), "bd_accountview");
        for (IVoucherEntry entry : voucher.getEntryRows()) {
            doChangeAccRef(entry, voucher.getOrgId(), period, (long)voucher.getBookTypeId(),
                account.get(entry.getAccountId()));
        }
    }

    /**
     * When the account or the period is missing, the entry keeps its original ids. Otherwise the
     * parameter is built from the account's master id and the entry's assist group, and the
     * account resolved for the period replaces the entry's account id.
     */
    private void doChangeAccRef(IVoucherEntry voucherEntry, long orgid, DynamicObject period, long bookTypeId, DynamicObject account) {
        if (account != null && period != null) {
            AccountVersionReplaceParam rep = new AccountVersionReplaceParam(orgid, account.getLong("masterid"), 0L, 0L,
                "", period, bookTypeId, account,voucherEntry.getAssgrpId());
            DynamicObject newAccount = AccountRefUtils.getCurAccountForDap(rep);
            voucherEntry.setAccountId(newAccount.getLong("id"));
            // The assist group is read back from the parameter after the lookup, so whatever group
            // the lookup leaves there replaces the entry's group.
            voucherEntry.setAssgrpId(rep.getAssgrpId());
        }
    }

    /**
     * Builds all rows in one TableValueSetter and creates them with a single batch call while the
     * model is between beginInit and endInit. The sixteen fields added below and the sixteen
     * values in each addRow array are matched by position, so a field added here needs a value at
     * the same place in addRow.
     */
    private void genVoucherEntry(DynamicObject dataEntity, List<GLVoucherEntry> voucherentry, long orgId) {
        AbstractFormDataModel formModel = (AbstractFormDataModel)this.getModel();
        formModel.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("edescription", new Object[0]);
        vs.addField("account", new Object[0]);
        vs.addField("assgrp", new Object[0]);
        vs.addField("measureunit", new Object[0]);
        vs.addField("quantity", new Object[0]);
        vs.addField("price", new Object[0]);
        vs.addField("currency", new Object[0]);
        vs.addField("oriamount", new Object[0]);
        vs.addField("localrate", new Object[0]);
        vs.addField("debitlocal", new Object[0]);
        vs.addField("creditlocal", new Object[0]);
        vs.addField("maincfitem", new Object[0]);
        vs.addField("maincfassgrp", new Object[0]);
        vs.addField("maincfamount", new Object[0]);
        vs.addField("expiredate", new Object[0]);
        vs.addField("businessnum", new Object[0]);
        for (int i = 0; i < voucherentry.size(); ++i) {
            GLVoucherEntry voucherEntry = voucherentry.get(i);
            // The original amount column takes the credit when it is nonzero, otherwise the debit.
            // Example: debit 100 and credit 0 give 100; credit 50 gives 50. The direction stays
            // visible through the local debit and credit columns.
            BigDecimal amo = voucherEntry.getOriCredit().compareTo(BigDecimal.ZERO) == 0 ? voucherEntry.getOriDebit()
                : voucherEntry.getOriCredit();
            vs.addRow(new Object[] {voucherEntry.getDescription(), voucherEntry.getAccountId(),
                voucherEntry.getAssgrpId(), voucherEntry.getUnitId(), voucherEntry.getQty(),
                voucherEntry.getPrice(), voucherEntry.getOriCurrencyId(), amo, voucherEntry.getLocalExchangeRate(),
                voucherEntry.getLocalDebit(), voucherEntry.getLocalCredit(), voucherEntry.getMaincfitemID(),
                voucherEntry.getMaincfassgrp(), voucherEntry.getMaincfamount(),
                voucherEntry.getExpireDate(),
                voucherEntry.getBusinessNum()
            });
            // Called after addRow so that row i already exists in the setter when expand field
            // values are set on it.
            setExpandField(voucherEntry.getExpandFieldValue(), vs, orgId, i);
        }
        formModel.batchCreateNewEntryRow("entries", vs);
        formModel.endInit();
        // Loads the referenced base data objects, such as each row's account, which
        // setEntryVisable reads right after.
        BusinessDataServiceHelper.loadRefence(new DynamicObject[] {dataEntity}, this.getModel().getDataEntityType());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        final String key = ctlSource.getKey();
        if ("save".equals(key)) {
            showGenVchTip();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("ai_genvchtip".equals(actionId)) {
            String data = (String)closedCallBackEvent.getReturnData();
            String genResultTip = ResManager.loadKDString("重新生成凭证已结束，请查看凭证生成报告确认是否成功。",
                "PreViewFomrPlugin_2", "fi-ai-formplugin", new Object[0]);
            boolean isSuccess = false;
            if (StringUtils.isNotBlank(data)) {
                Map<String, String> map = SerializationUtils.fromJsonString(data, Map.class);
                if (map != null) {
                    String opResultStr = map.get("OperationResult");
                    String billIdStr = map.get("billids");
                    if (StringUtils.isNotEmpty(opResultStr) && StringUtils.isNotEmpty(billIdStr)) {
                        OperationResult opResult = (OperationResult)DataEntitySerializer.deSerializerFromString(opResultStr,
                            OrmUtils.getDataEntityType(OperationResult.class));
                        List<Object> billIds = SerializationUtils.fromJsonString(billIdStr, List.class);
                        // The else branch runs when the operation failed or the id list is empty.
                        // An explicit "error" message takes priority over messages collected from
                        // the result.
                        if (opResult != null && opResult.isSuccess() && billIds != null && !billIds.isEmpty()) {
                            String entityName = (String)this.getView().getFormShowParameter().getCustomParam("entityname");
                            Set<Long> voucherIds = getVoucherIds(billIds, entityName);
                            // A successful operation that yields no tracked vouchers leaves
                            // isSuccess false, so the generic "regeneration finished" tip is
                            // shown.
                            if (!voucherIds.isEmpty()) {
                                isSuccess = true;
                                this.showVoucher(voucherIds);
                            }
                        } else {
                            String errorMsg = map.get("error");
                            if (StringUtils.isNotEmpty(errorMsg)) {
                                genResultTip = errorMsg;
                            } else if (opResult != null) {
                                genResultTip = this.collectErrorResult(opResult);
                            }
                        }
                    }
                }
            }

            if (!isSuccess) {
                this.getView().showTipNotification(genResultTip);
            }
        }

    }

    /**
     * The "billId" parameter must be a JSON array with at least one id, because the first id is
     * taken with iterator().next(). Only that first id is mapped to the template id, as {firstId:
     * [tempId]}, and the map is passed as the "tempId" option variable of the "generatevoucher"
     * operation.
     */
    private void showGenVchTip() {
        Map<String, Object> customParams = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParams();
        Object billId = customParams.get("billId");
        String isevent = (String)customParams.get("isevent");
        Set<Long> billIds = SerializationUtils.fromJsonString((String)billId, Set.class);
        String entityName = customParams.get("entityname") + "";
        Object tempId = customParams.get("tempId");
        OperateOption create = OperateOption.create();
        Map<Object, List<Object>> map = new HashMap<>();
        List<Object> ids = new ArrayList<>();
        ids.add(tempId);
        Object id = billIds.iterator().next();
        map.put(id, ids);
        create.setVariableValue("tempId", SerializationUtils.toJsonString(map));
        String originEntityName = entityName;
        // Boolean.parseBoolean returns false for null, so a missing "isevent" keeps the bill's own
        // entity name.
        if (Boolean.parseBoolean(isevent)) {
            originEntityName = "ai_event";
        }
        // Entity names with the "fah_e_" prefix are also routed to "ai_event", whatever "isevent"
        // says.
        if (entityName.startsWith("fah_e_")) {
            originEntityName = "ai_event";
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("ai_genvchtip");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.getCustomParams().put("ids", SerializationUtils.toJsonString(billIds));
        param.getCustomParams().put("option", SerializationUtils.toJsonString(create.getVariables()));
        param.getCustomParams().put("entityid", originEntityName);
        param.getCustomParams().put("pageid", this.getView().getPageId());
        param.getCustomParams().put("operateKey", "generatevoucher");
        // The action id here must match the one closedCallBack tests for.
        param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "ai_genvchtip"));
        this.getView().showForm(param);
    }

    /**
     * Returns "" for a null or successful result. Otherwise the top-level message wins; when it is
     * empty, the individual error messages are joined. Each message gets "," appended, or "。" if
     * it is the last in the list, unless it already ends with one of those marks. Example: "A" and
     * "B" become "A,B。".
     */
    private String collectErrorResult(OperationResult opResult) {
        if (opResult != null && !opResult.isSuccess()) {
            StringBuilder errorCol = new StringBuilder();
            if (StringUtils.isNotEmpty(opResult.getMessage())) {
                errorCol.append(opResult.getMessage());
            } else {
                List<OperateErrorInfo> errorInfos = opResult.getAllErrorInfo();
                int i = 0;
                for (OperateErrorInfo errorInfo : errorInfos) {
                    if (StringUtils.isNotBlank(errorInfo.getMessage())) {
                        if (!errorInfo.getMessage().endsWith("。") && !errorInfo.getMessage().endsWith(",")) {
                            if (i == errorInfos.size() - 1) {
                                errorCol.append(errorInfo.getMessage()).append("。");
                            } else {
                                errorCol.append(errorInfo.getMessage()).append(",");
                            }
                        } else {
                            errorCol.append(errorInfo.getMessage());
                        }
                    }
                    ++i;
                }
            }
            return errorCol.toString();
        } else {
            return "";
        }
    }

    private String getErrorMsg(String entityName, Set<Long> billIds, String isevent) {
        String msg = null;
        if (billIds.size() == 1 && !Boolean.parseBoolean(isevent)) {
            boolean exists = QueryServiceHelper.exists(entityName, billIds.toArray()[0]);
            if (!exists) {
                msg = ResManager.loadKDString("数据不存在或已删除。", "PreViewFomrPlugin_0", "fi-ai-formplugin", new Object[0]);
            }
            List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityName);
            String status = "C";
            for (Map<String, Object> map : dataEntityOperate) {
                if ("audit".equals(map.get("type")) && map.get("parameter") instanceof Map) {
                    Map<String, String> m = (Map)map.get("parameter");
                    status = (String)m.get("value");
                    break;
                }
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billIds.iterator().next(), entityName, "id,billstatus");
            String sta = bill.getString("billstatus");
            if (sta != null && sta.length() > 0) {
                if (sta.charAt(0) < status.charAt(0)) {
                    if (sta.charAt(0) < 'C') {
                        msg = ResManager.loadKDString("请审核单据。", "PreViewFomrPlugin_1", "fi-ai-formplugin", new Object[0]);
                    }
                } else if (sta.charAt(0) < status.charAt(0)) {
                    msg = ResManager.loadKDString("请审核单据。", "PreViewFomrPlugin_1", "fi-ai-formplugin", new Object[0]);
                }
            }
            return msg;
        } else {
            return msg;
        }
    }

    /**
     * Maps source bill ids to generated voucher ids through ai_daptracker rows whose bill type
     * equals the entity name. The set removes duplicates when one bill produced several tracker
     * rows for the same voucher. try-with-resources closes the DataSet even if iteration throws.
     */
    private Set<Long> getVoucherIds(List<Object> successIds, String entityName) {
        Set<Long> set = new HashSet<>(100);
        QFilter[] qFilters = {new QFilter("billtype.id", "=", entityName), new QFilter("sourcebillid", "in", successIds)};
        String algoKey = "kd.fi.ai.formplugin.PreViewFomrPlugin.getVoucherIds";
        try (DataSet dataset =
            QueryServiceHelper.queryDataSet(algoKey, "ai_daptracker", "voucherid", qFilters, null)) {
            for (Row row : dataset) {
                set.add(row.getLong("voucherid"));
            }
        }
        return set;
    }

    /**
     * A single voucher opens directly, after its org is looked up; the org stays 0 if no
     * gl_voucher row matches. Several vouchers open as a gl_voucher list in a new main tab,
     * restricted to those primary keys and with the filter panels hidden.
     */
    private void showVoucher(Set<Long> voucherids) {
        if (voucherids.size() == 1) {
            long billId = (Long)voucherids.iterator().next();
            long orgId = 0L;
            try (DataSet ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher", "gl_voucher", "org",
                new QFilter[] {new QFilter("id", "=", billId)}, null)) {
                for (Row row : ds) {
                    orgId = row.getLong("org");
                }
            }
            TraceSingleVoucherUtil.showVoucher(billId, orgId, this.getView());
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("gl_voucher");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            for (Long pkid : voucherids) {
                showParameter.addLinkQueryPkId(pkid);
            }
            showParameter.getCustomParams().put("org", "");
            showParameter.getCustomParams().put("booktype", "");
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Derives four column-group visibilities from the entry accounts and stops scanning once all
     * four are true. If any entry reached has no account, the method returns without changing any
     * visibility. The supplementary cash-flow columns are hidden in every case.
     */
    private void setEntryVisable(DynamicObjectCollection voucherentry) {
        boolean isQty = false;
        boolean isCash = false;
        boolean currency = false;
        boolean isaccheck = false;
        DynamicObject account = null;
        Iterator<DynamicObject> entryIterator = voucherentry.iterator();

        while (entryIterator.hasNext()) {
            DynamicObject entry = (DynamicObject)entryIterator.next();
            if (isQty && isCash && currency && isaccheck) {
                break;
            }
            account = entry.getDynamicObject("account");
            if (account == null) {
                return;
            }
            if (!isQty && account.getBoolean("isqty")) {
                isQty = true;
            }
            if (!isCash && (account.getBoolean("iscash") || account.getBoolean("isbank") ||
                account.getBoolean("iscashequivalent"))) {
                isCash = true;
            }
            // Any account whose currency setting is not "nocurrency" makes the foreign-currency
            // columns visible.
            if (!currency && !"nocurrency".equals(account.getString("acctcurrency"))) {
                currency = true;
            }
            if (!isaccheck && account.getBoolean("accheck")) {
                isaccheck = true;
            }
        }

        this.getView().setVisible(isQty, new String[] { "measureunit", "quantity", "price" });
        this.getView().setVisible(isCash, new String[] { "maincfitem", "maincfassgrp", "maincfamount" });
        this.getView().setVisible(currency, new String[] { "localrate", "currency", "oriamount" });
        this.getView().setVisible(isaccheck, new String[] { "expiredate", "businessnum" });
        this.getView().setVisible(Boolean.FALSE, new String[] { "suppcfitem", "suppcfamount" });
    }

    /**
     * Copies each expand field value whose key is a property of the entry type into the setter's
     * given row; other keys are ignored. Base data given as a String is treated as a number and
     * resolved to a primary key. Dates accept a "yyyy-MM-dd" string, epoch milliseconds as a Long,
     * or a Date. A parse failure is rethrown as a KDException with systemError.
     */
    private void setExpandField(Map<String, Object> expandFieldValue, TableValueSetter vs, long orgId, int row) {
        IDataEntityType voucherType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection voucherProperties = voucherType.getProperties();
        EntryProp entryProp = (EntryProp)voucherProperties.get("entries");
        DataEntityPropertyCollection entryProperties =
            ((DynamicObjectType)entryProp._collectionItemPropertyType).getProperties();

        for (Map.Entry<String, Object> entry : expandFieldValue.entrySet()) {
            String fieldKey = (String)entry.getKey();
            if (entryProperties.containsKey(fieldKey)) {
                IDataEntityProperty prop = (IDataEntityProperty)entryProperties.get(fieldKey);
                Class<?> type = (Class<?>)prop.getPropertyType();
                Object value = entry.getValue();
                if (type.equals(DynamicObject.class)) {
                    if (value instanceof String) {
                        // resolve the base data id from its number
                        BasedataProp baseProp = (BasedataProp)prop;
                        String entityId = baseProp.getBaseEntityId();
                        String numberProp = baseProp.getNumberProp();
                        List<QFilter> filterList = new ArrayList(2);
                        QFilter numberFilter = new QFilter(numberProp, "=", value);
                        filterList.add(numberFilter);
                        // The org filter is added only when the service returns one, so entities
                        // without org-based sharing are matched by number alone.
                        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                        if (orgFilter != null) {
                            filterList.add(orgFilter);
                        }

                        // Fetches at most one key; a number with no match sets the field to null
                        // instead of failing.
                        List<Object> id = QueryServiceHelper.queryPrimaryKeys(entityId,
                            filterList.toArray(new QFilter[0]), numberProp, 1);
                        vs.set(fieldKey, id.isEmpty() ? null : id.get(0), row);
                    } else {
                        vs.set(fieldKey, value, row);
                    }
                } else if (type.equals(Date.class)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = null;
                    if (value instanceof String) {
                        try {
                            date = sdf.parse(value + "");
                        } catch (ParseException e) {
                            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
                        }
                    } else if (value instanceof Long) {
                        date = new Date(((Long)value).longValue());
                    } else {
                        date = (Date)value;
                    }

                    if (date != null) {
                        try {
                            // The format-then-parse round trip drops the time of day in the
                            // default time zone; for example, a Date at 15:30 becomes midnight of
                            // the same day.
                            date = sdf.parse(sdf.format(date));
                        } catch (ParseException e) {
                            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
                        }
                    }

                    vs.set(fieldKey, date, row);
                } else {
                    vs.set(fieldKey, value, row);
                }
            }
        }

    }

}
