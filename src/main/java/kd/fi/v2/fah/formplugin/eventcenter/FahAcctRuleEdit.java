/*
 * Drives the edit form for an accounting rule. The whole rule is an AcctRuleCfg: its
 * accounting-purpose collections plus one shared store of dynamic extract-field value sets keyed
 * by branch id. It lives serialized in the page cache and is read, changed and written back within
 * each event. A left tree lists the chosen purposes under a fixed root node. Clicking a node first
 * copies the form's header fields and entry rows into the previous purpose (saveDataToModel), then
 * rebuilds the form from the event rule and the new purpose's saved lines (updateData). Field
 * buttons open modal sub-forms whose close callbacks swap value sets in the store and write the
 * new branch id into the matching hidden id field, and the savenew operation flushes, validates
 * and then persists the cached rule.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VchTplExpression;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.PresetSysFieldEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.config.xla.FahAcctRuleDaoImpl;
import kd.fi.v2.fah.dao.event.FahEventRuleDao;
import kd.fi.v2.fah.models.event.acctrule.AcctInfo;
import kd.fi.v2.fah.models.event.acctrule.AcctPurposeCollection;
import kd.fi.v2.fah.models.event.acctrule.AcctRuleCfg;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetEntry;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.util.EventUtil;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.DynFieldValueSetUtil;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;
import kd.fi.v2.fah.utils.FahMappingUtils;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * @Description 核算规则维护界面
 */
public class FahAcctRuleEdit extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener{
    /**
     * Control key of the purpose tree. Its single top node always has the id "root", and every
     * purpose node added by initLeftTree or updateDataAndTree is a direct child of it, with the
     * purpose id as its node id.
     */
    private static final String LEFT_TREE = "treeviewap";
    private static final String BTNEDIT = "btn_edit";
    private static final String BTNDELETE = "btn_delete";
    private static final String BTNADD = "btn_add";
    /**
     * Page-cache key for the focused tree node id: either "root" or the decimal text of an
     * accounting-purpose id. Several methods treat "root" or an empty value as "no purpose
     * selected" and then skip reading or writing purpose data.
     */
    private static final String GROUP_SELECTID = "GROUP_SELECTID";
    /**
     * Page-cache key holding, as text, the seq that the next newly added purpose collection will
     * receive; updateDataAndTree reads it and stores it plus one after each addition.
     */
    private static final String GROUP_MAXSEQ = "GROUP_MAXSEQ";

    /**
     * Rebuilds the tree from scratch and resets both cache keys to the root state. For an existing
     * rule it then adds one child per loaded purpose collection, focuses the first one, and
     * appends each purpose id to the cached selected-id list so that the purpose picker later
     * excludes purposes already present.
     */
    private void initLeftTree(boolean isAddNew) {
        TreeView tree = this.getView().getControl(LEFT_TREE);
        tree.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("核算目的", "FahAcctRuleEdit_1", "fi-ai-formplugin"));
        root.setId("root");
        tree.addNode(root);
        tree.focusNode(root);
        tree.expand("root");
        // With only the root focused, the public and line panels are hidden and the purpose
        // placeholder panel is shown.
        this.switchShow(false);
        this.getPageCache().put(GROUP_SELECTID, "root");
        // With no purposes loaded, the first purpose added later gets seq 1.
        this.getPageCache().put(GROUP_MAXSEQ, "1");
        if(!isAddNew) {
            // The cached list is appended to, not replaced, and is written back by
            // cacheSelectedIds at the end of this branch.
            List<Long> ids = this.getSelectedIds();
            AcctRuleCfg acctRuleCfg = this.getAcctRuleCfg();
            TreeNode focusNode = null;
            int maxSeq = 0;
            for(AcctPurposeCollection acctGroup : acctRuleCfg.getCollections()) {
                TreeNode node = new TreeNode();
                String nodeId = String.valueOf(acctGroup.getAcctPurposeId());
                ids.add(Long.valueOf(nodeId));
                node.setId(String.valueOf(acctGroup.getAcctPurposeId()));
                node.setText(acctGroup.getName());
                node.setParentid("root");
                if(focusNode == null) {
                    focusNode = node;
                }
                tree.addNode(node);
                // Overwritten on each pass, so it ends as the seq of the last collection iterated;
                // with collections at seqs 1, 2 and 3 the cached next seq becomes 4.
                maxSeq = acctGroup.getSeq();
            }
            // focusNode stays null when the rule has no purposes; the cache then keeps the "root"
            // selection written above.
            tree.focusNode(focusNode);
            if(focusNode != null) {
                this.getPageCache().put(GROUP_SELECTID, focusNode.getId());
            }
            this.getPageCache().put(GROUP_MAXSEQ, String.valueOf(maxSeq+1));
            this.cacheSelectedIds(ids);
        }
    }

    /**
     * Runs only for a new rule. It creates an empty config and a root-only tree, draws one id from
     * the database sequence for fah_acctrule, and writes that id both to the model and to the
     * cached config. Sub-forms opened before the first save can therefore already receive the rule
     * id through createFormShowParameter.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Delete starts disabled because the root is focused at first and cannot be deleted;
        // treeNodeClick re-enables it for purpose nodes.
        this.getView().setEnable(false, BTNDELETE);
        if (isAddNew()) {
            initAcctRuleCfg(isAddNew());
            initLeftTree(isAddNew());
            SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
            Long id[] = sReader.getSequences(new Long[1], "fah_acctrule", 1);
            this.getModel().setValue("id", id[0]);
            AcctRuleCfg acctRuleCfg = this.getAcctRuleCfg();
            acctRuleCfg.setId(id[0]);

            //默认启用
            acctRuleCfg.setEnable("1");
            this.cacheAcctRuleCfg(acctRuleCfg);
            // Clears the dirty flag so that the generated id and the default enable state alone do
            // not count as edits.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Runs only for an existing rule. It loads the config from the database, then builds the tree,
     * which focuses the first purpose and records its id in GROUP_SELECTID. Only after that does
     * updateData run with header refresh, so it can fill that purpose's saved values. Grid column
     * settings and the save bar apply in every status.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (!isAddNew()) {
            initAcctRuleCfg(isAddNew());
            initLeftTree(isAddNew());
            DynamicObject eventRule = (DynamicObject)this.getModel().getValue("eventrule");
            updateData(eventRule, true);
            // Shows the public and line panels even when the rule has no purposes and the root is
            // focused.
            switchShow(true);
            if (EventUtil.acctRuleIsQuote((Long) this.getModel().getValue("id"))) {
                // Name and number are locked when EventUtil reports that this rule id is already
                // referenced.
                this.getView().setEnable(false, "name", "number");
            }
            AcctRuleCfg acctRuleCfg = this.getAcctRuleCfg();
            if (acctRuleCfg != null) {
                // The name loaded into the config overrides the bound name field value.
                this.getModel().setValue("name", acctRuleCfg.getName());
            }
            this.getModel().setDataChanged(false);
        }
        // Pins the line type, original amount and currency columns of the entry grid.
        EntryGrid entry = this.getView().getControl("entryentity");
        entry.setColumnProperty("linetype","isFixed",true);
        entry.setColumnProperty("amount_original","isFixed",true);
        entry.setColumnProperty("currency","isFixed",true);

        // The save bar is made visible in every status except view.
        if(!OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(true, "bar_save");
        }
    }

    /**
     * Puts a fresh or a loaded config into the page cache. A new config gets an empty value-set
     * store here because other methods call getDynamicExtractFieldCfgs and use the store directly.
     */
    private void initAcctRuleCfg(boolean isAddNew) {
        AcctRuleCfg acctRuleCfg;
        if (isAddNew) {
            acctRuleCfg = new AcctRuleCfg();
            acctRuleCfg.setDynamicExtractFieldCfgs(new BaseMutableArrayMapStorage<>());
        } else {
           acctRuleCfg = FahAcctRuleDaoImpl.loadFromDBById(this.getAcctRuleId());
        }
        this.cacheAcctRuleCfg(acctRuleCfg);
    }

    /**
     * Reads the rule id from the model, where afterCreateNewData stored the sequence id or data
     * binding placed the saved id.
     */
    private Long getAcctRuleId() {
        return (Long) this.getModel().getValue("id");
    }

    /**
     * True only when the form was opened in add-new status; it decides whether afterCreateNewData
     * or afterBindData does the setup.
     */
    private boolean isAddNew() {
        return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
    }

    /**
     * Registers click handling for the add and delete buttons, for the header field controls and
     * the entry field controls that open sub-forms, for tree node clicks, and for the F7 filter on
     * the merge-rule field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNDELETE, BTNADD);
        TreeView tree = this.getView().getControl(LEFT_TREE);
        tree.addTreeNodeClickListener(this);
        this.addClickListeners("acctorg", "acctbook", "acctdate", "acctperiod", "vouchertype", "fcreator", "bizdate",
                "attachment", "referenceinformation");
        this.addClickListeners("amount_base", "account", "assgrp","summary", "cashflowitem", "otherfield");
        BasedataEdit groupmergerule = (BasedataEdit) getControl("groupmergerule");
        groupmergerule.addBeforeF7SelectListener(this);
    }


    /**
     * Any click that reaches this handler first needs a source bill on the header, and that holds
     * for the add-purpose button too. Without one, a tip is shown and nothing opens. Header-level
     * fields pass publicNumber to their sub-form, while line-level fields pass entryNumber for the
     * current row.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String btnName = ((Control) evt.getSource()).getKey();
        DynamicObject sourcebillObj = (DynamicObject)this.getModel().getValue("sourcebill");
        if (sourcebillObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择事件规则。", "FahAcctRuleEdit_10", "fi-ai-formplugin"));
            return;
        }
        String sourceBill = sourcebillObj.getString("number");
        // publicNumber is the event rule's sourceentry value. It goes to the voucher type,
        // creator, attachment and reference information sub-forms.
        String publicNumber = ((DynamicObject)this.getModel().getValue("eventrule")).getString("sourceentry");
        // EntryNumberMap is the row-index-to-entity-name map cached by updateData. Rows whose
        // event line had no amount value set have no entry, so entryNumber is null for them.
        String entryNumber = (String) ((HashMap) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("EntryNumberMap")))
            .get(this.getModel().getEntryCurrentRowIndex("entryentity"));
        IDataModel dataModel = this.getModel();
        switch (btnName) {
            // Opens the multi-select picker of accounting purposes; the picked rows come back in
            // closedCallBack under "accountPurposeSelected".
            case "btn_add":
                showAcctPurposeForm();
                break;
            // Header fields pass the value set referenced by their hidden id, with the currently
            // shown text as its show name. The close callback comes back with the field key as its
            // action id.
            case "vouchertype":
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), this.getAcctRuleId(), this,
                        "fah_acctrule", "vouchertype", sourceBill, publicNumber,
                    this.getDynamicExtractFieldCfg("vouchertypeid", (String)this.getModel().getValue("vouchertype")), true);
                break;
            case "fcreator":
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), this.getAcctRuleId(), this,
                        "fah_acctrule", "fcreator", sourceBill, publicNumber,
                    this.getDynamicExtractFieldCfg("fcreatorid", (String)this.getModel().getValue("fcreator")), true);
                break;
            case "attachment":
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), this.getAcctRuleId(), this,
                        "fah_acctrule", "attachment", sourceBill, publicNumber,
                    this.getDynamicExtractFieldCfg("attachmentid", (String)this.getModel().getValue("attachment")), true);
                break;
            case "amount_base":
                showAmountBase(sourceBill, entryNumber, dataModel);
                break;
            case "account":
                // The event rule id and line type id of the current row drive both the relation
                // check and the dyn_param map.
                Long eventRuleId = (Long) this.getModel().getValue("eventrule_id");
                Long lineTypeId = (Long)this.getModel().getValue("linetype_id");
                boolean checkEvtLineWithRelation = FahEventRuleDao.checkEvtLineWithRelation(eventRuleId, lineTypeId);
                // When FahEventRuleDao reports that this event line has a relation, the RELATION
                // extract mode is offered through the function_ext custom parameter of this form's
                // own show parameter.
                if (checkEvtLineWithRelation) {
                    getView().getFormShowParameter().setCustomParam("function_ext", SerializationUtils.serializeToBase64(Collections.singletonList(ExtractModeEnum.RELATION)));
                } else {
                    // Otherwise the key is removed, so a mode set while another row was current is
                    // not carried into this row.
                    getView().getFormShowParameter().getCustomParams().remove("function_ext");
                }
                // The reference-field context is stored on this form's show parameter as well,
                // serialized to Base64.
                Map<String, Object> param = createReferenceFieldParam(eventRuleId, lineTypeId);
                getView().getFormShowParameter().setCustomParam("dyn_param", SerializationUtils.serializeToBase64(param));
                // Unlike the header fields, account passes entryNumber and does not pass the
                // trailing true flag.
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), this.getAcctRuleId(), this,
                    "fah_acctrule", "account", sourceBill, entryNumber,
                    this.getDynamicExtractFieldCfg("accountid",
                        (String)this.getModel().getValue("account")));
                break;
            case "assgrp":
                // Assistant-account grouping has its own sub-form; see showAssgrp.
                showAssgrp(sourceBill, entryNumber);
                break;
            case "summary":
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), this.getAcctRuleId(), this,
                        "fah_acctrule", "summary", sourceBill, entryNumber,
                    this.getDynamicExtractFieldCfg("summaryid", (String)this.getModel().getValue("summary")), true);
                break;
            case "referenceinformation":
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), this.getAcctRuleId(), this,
                        "fah_acctrule", "referenceinformation", sourceBill, publicNumber,
                    this.getDynamicExtractFieldCfg("referenceinformationid", (String)this.getModel().getValue("referenceinformation")), true);
                break;
            case "cashflowitem":
                showCashFlowItem(sourceBill, entryNumber, dataModel);
                break;
            case "otherfield":
                showOtherField(sourceBill, entryNumber, dataModel);
                break;
        }
    }

    /**
     * Builds the context map sent as dyn_param. It holds the event rule id and line id, either of
     * which may be null, and the line name only when the current row has a line type.
     */
    private Map<String, Object> createReferenceFieldParam(Long eventRuleId, Long lineTypeId) {
        Map<String, Object> param = new HashMap<>(3);
        param.put("EVT_RULE_ID", eventRuleId);
        param.put("EVT_RULE_LINE_ID", lineTypeId);
        DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype");
        // A row without a line type simply leaves EVT_RULE_LINE_NAME out of the map.
        if (null != lineType) {
            param.put("EVT_RULE_LINE_NAME", lineType.getString("name"));
        }
        return param;
    }

    /**
     * Collects the five value sets referenced by the current row's hidden ids for quantity,
     * measurement, unit price, business number and expiry date. Ids missing from the store produce
     * null map values. The close callback action id is the form id, which closedCallBack matches.
     */
    private void showOtherField(String sourceBill, String value, IDataModel dataModel) {
        FormShowParameter parameter = this.createFormShowParameter("fah_otherfieldset", "fah_otherfieldset", sourceBill, value);
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> valueSetDatas = this.getAcctRuleCfg().getDynamicExtractFieldCfgs();
        Map<String, DynamicExtractFieldValueSetData> otherFieldvalueSetMap = new HashMap<String,DynamicExtractFieldValueSetData>(5);
        otherFieldvalueSetMap.put("quantity", valueSetDatas.get((Long)dataModel.getValue("quantityid")));
        otherFieldvalueSetMap.put("measurement", valueSetDatas.get((Long)dataModel.getValue("measurementid")));
        otherFieldvalueSetMap.put("unitprice", valueSetDatas.get((Long)dataModel.getValue("unitpriceid")));
        otherFieldvalueSetMap.put("biznumber", valueSetDatas.get((Long)dataModel.getValue("biznumberid")));
        otherFieldvalueSetMap.put("expiredate", valueSetDatas.get((Long)dataModel.getValue("expiredateid")));
        // The map is sent serialized, so the sub-form works on copies and changes reach the rule
        // only through the close callback.
        parameter.setCustomParam("otherFieldvalueSetMap", SerializationUtils.serializeToBase64(otherFieldvalueSetMap));
        parameter.setCustomParam("billType", sourceBill);
        this.getView().showForm(parameter);
    }

    /**
     * Collects the current row's currency, exchange-rate and base-amount value sets for the amount
     * sub-form. The close callback action id is fah_amountset.
     */
    private void showAmountBase(String sourceBill, String value, IDataModel dataModel) {
        FormShowParameter parameter = this.createFormShowParameter("fah_amountset", "fah_amountset", sourceBill, value);
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> amountValueSetDatas =
            this.getAcctRuleCfg().getDynamicExtractFieldCfgs();
        Map<String, DynamicExtractFieldValueSetData> amountValueSetMap = new HashMap<String,DynamicExtractFieldValueSetData>(3);
        amountValueSetMap.put("currency", amountValueSetDatas.get((Long)dataModel.getValue("currencyid")));
        amountValueSetMap.put("exchangerate", amountValueSetDatas.get((Long)dataModel.getValue("exchangerateid")));
        amountValueSetMap.put("amount", amountValueSetDatas.get((Long)dataModel.getValue("amount_baseid")));
        parameter.setCustomParam("amountValueSetDatas", SerializationUtils.serializeToBase64(amountValueSetMap));
        parameter.setCustomParam("billType", sourceBill);
        // isEventBill is computed by DataModelUtils from the source bill number.
        parameter.setCustomParam("isEventBill", DataModelUtils.isEventBill(sourceBill));
        Object amountField = this.getModel().getValue("entry_amount");
        // entry_amount is the amount field path that updateData copied from the event line, and it
        // is only sent when present.
        if (!StringUtils.isEmpty(amountField)) {
            parameter.setCustomParam("amountField", amountField);
        }
        this.getView().showForm(parameter);
    }

    /**
     * Collects the current row's three cash-flow value sets for the cash-flow sub-form, and adds
     * the same reference-field context that the account field uses. The close callback action id
     * is "cashflowitem".
     */
    private void showCashFlowItem(String sourceBill, String value, IDataModel dataModel) {
        FormShowParameter parameter = this.createFormShowParameter("fah_cashflowitem_set", "cashflowitem",
            sourceBill, value);
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> cashFlowSetData =
            this.getAcctRuleCfg().getDynamicExtractFieldCfgs();
        Map<String, DynamicExtractFieldValueSetData> cashFlowMap = new HashMap<String,DynamicExtractFieldValueSetData>(3);
        cashFlowMap.put("cashflowitem", cashFlowSetData.get((Long)dataModel.getValue("cashflowitemid")));
        cashFlowMap.put("cashflowsupitem", cashFlowSetData.get((Long)dataModel.getValue("cashflowsupitemid")));
        cashFlowMap.put("cashflowitemassgrp", cashFlowSetData.get((Long)dataModel.getValue("cashflowitemassgrpid")));
        parameter.setCustomParam("cashFlowValueSetDatas", SerializationUtils.serializeToBase64(cashFlowMap));
        parameter.setCustomParam("billType", sourceBill);
        Long eventRuleId = (Long) this.getModel().getValue("eventrule_id");
        Long lineTypeId = (Long)this.getModel().getValue("linetype_id");
        Map<String, Object> param = createReferenceFieldParam(eventRuleId, lineTypeId);
        // The reference-field context is attached to the sub-form's own parameter here, not to
        // this form's.
        parameter.setCustomParam("dyn_param", SerializationUtils.serializeToBase64(param));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the assistant-grouping sub-form. It passes the candidate source-bill fields for
     * assgrp, and passes the current value set only when the row already has one.
     */
    private void showAssgrp(String sourceBill, String value) {
        FormShowParameter parameter = this.createFormShowParameter("fah_asstact_set", "assgrp", sourceBill, value);
        parameter.setCustomParam("sourcePageField", "assgrp");
        // The candidate fields come from ExtractFieldUtils for this page, field, source bill and
        // entry entity name.
        List<ComboItem> assgrpComboItems = ExtractFieldUtils.getEntityFieldFromSourcePageAndField("fah_acctrule",
            "assgrp", sourceBill, value);
        parameter.setCustomParam("source_bill_field_vals", SerializationUtils.serializeToBase64(assgrpComboItems));
        // A null show name is stamped on the first field value set here, since the grouping text
        // shown on the row is only a set or not-set label.
        DynamicExtractFieldValueSetData assgrpid = this.getDynamicExtractFieldCfg("assgrpid", null);
        if (assgrpid != null) {
            parameter.setCustomParam("SOURCE_MODEL", SerializationUtils.serializeToBase64(assgrpid));
        }
        Long eventRuleId = (Long) this.getModel().getValue("eventrule_id");
        Long lineTypeId = (Long)this.getModel().getValue("linetype_id");
        Map<String, Object> param = createReferenceFieldParam(eventRuleId, lineTypeId);
        parameter.setCustomParam("dyn_param", SerializationUtils.serializeToBase64(param));
        parameter.setCustomParam("billType", sourceBill);
        this.getView().showForm(parameter);
    }

    /**
     * Shared setup for the sub-forms. The form opens modal, and closing it routes to
     * closedCallBack with actionId. The source page, this rule's id, the source bill and the entry
     * or entity name go along as custom parameters.
     */
    private FormShowParameter createFormShowParameter(String formId, String actionId, String sourceBill, String value) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id chosen here is the case label that closedCallBack switches on.
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        parameter.setCustomParam("sourcePage", "fah_acctrule");
        parameter.setCustomParam("sourcePageId", this.getAcctRuleId());
        parameter.setCustomParam("sourceBill", sourceBill);
        parameter.setCustomParam("entryNumber", value);
        return parameter;
    }

    /**
     * Returns the cached value set referenced by the given hidden id field, with showName stamped
     * on its first field value set. A null id, or an id of 0, gives null.
     */
    private DynamicExtractFieldValueSetData getDynamicExtractFieldCfg(String fieldId, String showName){
        Object value = this.getModel().getValue(fieldId);
        if(value != null) {
            // 0 is the value clearData writes to mark "no value set", so it is treated like an
            // empty id; parsing toString accepts both Long and numeric text values.
            if(Long.parseLong(value.toString()) == 0) {
                return null;
            }

            DynamicExtractFieldValueSetData model =
                this.getAcctRuleCfg().getDynamicExtractFieldCfgs().get(ObjectConverterFactory.getLong(value));
            // The config is deserialized afresh on each getAcctRuleCfg call and is not written
            // back here, so the show name only travels with the returned copy. An id present in
            // the store is expected to have at least one field value set.
            model.getFieldValueSetList().get(0).setShowName(showName);
            return model;
        }
        return null;
    }

    /**
     * Intercepts the delete button. The root is refused with a tip. For a purpose node a
     * confirmation is shown instead, and the click is cancelled in both cases, so the actual
     * removal happens only in confirmCallBack under "deleteNode".
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if(BTNDELETE.equals(((Control) evt.getSource()).getKey())) {
            // GROUP_SELECTID holds the focused node, so this test is what keeps the fixed root
            // from being deleted.
            if("root".equals(this.getPageCache().get(GROUP_SELECTID))) {
                this.getView().showTipNotification(ResManager.loadKDString("不能删除根节点。", "FahAcctRuleEdit_11", "fi-ai-formplugin"));
                evt.setCancel(true);
                return;
            }
            // The callback id "deleteNode" is the one confirmCallBack matches before removing the
            // purpose.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleteNode", this);
            this.getView().showConfirm(ResManager.loadKDString("删除核算目的后将同步删除核算规则配置，请确认是否继续？", "FahAcctRuleEdit_2", "fi-ai-formplugin"),
                MessageBoxOptions.OKCancel, confirmCallBackListener);
            // The click is cancelled after the prompt as well, so the default button click does
            // not run.
            evt.setCancel(true);
        }
    }

    /**
     * Handles three confirmation ids. "deleteNode" removes the focused purpose. "eventRule" and
     * "eventRuleIsNull" accept or roll back a change or clearing of the event rule.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        TreeView tree = this.getView().getControl(LEFT_TREE);
        // Removes the purpose from the config, the tree and the selected-id list. Focus then moves
        // to the purpose just before it in the list, or to the new first purpose when the deleted
        // one was first; with none left, focus returns to the root. For [A, B, C], deleting B
        // focuses A, and deleting A focuses B.
        if ("deleteNode".equals(evt.getCallBackId()) && evt.getResult().equals(MessageBoxResult.Yes)) {
            AcctRuleCfg acctRuleCfg = this.getAcctRuleCfg();
            String nodeId = this.getPageCache().get(GROUP_SELECTID);
            acctRuleCfg.removeEx(Long.parseLong(nodeId));
            this.cacheAcctRuleCfg(acctRuleCfg);
            tree.deleteNode(nodeId);
            List<Long> selectIds = this.getSelectedIds();
            // The position is taken before the removal so that the neighbour can be picked from
            // the shortened list.
            int index = selectIds.indexOf(Long.parseLong(nodeId));
            // Boxing to Long makes this call List.remove(Object), removing by value; an unboxed
            // long argument would be read as an index.
            selectIds.remove(Long.valueOf(Long.parseLong(nodeId)));
            this.cacheSelectedIds(selectIds);
            TreeNode node = new TreeNode();
            if(selectIds.size() > 0) {
                // Index 0 stays 0, which after removal points at what used to be the second
                // purpose; any other index steps back one.
                index = index == 0 ? index : index - 1;
                String focusNodeId = String.valueOf(selectIds.get(index));
                node.setId(focusNodeId);
                tree.focusNode(node);
                this.getPageCache().put(GROUP_SELECTID, focusNodeId);
            }else {
                node.setId("root");
                tree.focusNode(node);
                this.getPageCache().put(GROUP_SELECTID, "root");
                this.switchShow(false);
            }
            // Reloads the rows for the newly focused purpose without touching header event fields;
            // the deleted purpose's form values are discarded, not flushed.
            this.updateData((DynamicObject)this.getModel().getValue("eventrule"), false);
        }else if("eventRule".equals(evt.getCallBackId())) {
            if (evt.getResult().equals(MessageBoxResult.Yes)) {
                AcctRuleCfg acctRuleCfg = new AcctRuleCfg();
                acctRuleCfg.setDynamicExtractFieldCfgs(new BaseMutableArrayMapStorage<>());
                this.cacheAcctRuleCfg(acctRuleCfg);
                // Runs while GROUP_SELECTID still names the old purpose. The new empty config has
                // no collection for it, so only the header defaults and the rows for the new event
                // rule's lines are filled before the tree reset selects the root.
                updateData((DynamicObject)this.getModel().getValue("eventrule"), true);
                tree.deleteAllNodes();
                TreeNode root = new TreeNode();
                root.setText(ResManager.loadKDString("核算目的", "FahAcctRuleEdit_1", "fi-ai-formplugin"));
                root.setId("root");
                tree.addNode(root);
                tree.focusNode(root);
                tree.expand("root");
                this.getPageCache().put(GROUP_SELECTID, "root");
                this.switchShow(false);
                this.cacheSelectedIds(new LinkedList<>());
            } else {
                // "No" sets isUpdateValue before restoring the previous event rule, so the
                // propertyChanged fired by that restore neither prompts again nor reloads rows.
                this.getPageCache().put("isUpdateValue", "false");
                this.getModel().setValue("eventrule",
                    SerializationUtils.deSerializeFromBase64(this.getPageCache().get("eventRuleOldValue")));
            }
        }else if("eventRuleIsNull".equals(evt.getCallBackId())) {
            if (evt.getResult().equals(MessageBoxResult.Yes)) {
                AcctRuleCfg acctRuleCfg = new AcctRuleCfg();
                acctRuleCfg.setDynamicExtractFieldCfgs(new BaseMutableArrayMapStorage<>());
                this.cacheAcctRuleCfg(acctRuleCfg);
                updateData((DynamicObject)this.getModel().getValue("eventrule"), true);
                tree.deleteAllNodes();
                TreeNode root = new TreeNode();
                root.setText(ResManager.loadKDString("核算目的", "FahAcctRuleEdit_1", "fi-ai-formplugin"));
                root.setId("root");
                tree.addNode(root);
                tree.focusNode(root);
                tree.expand("root");
                this.getPageCache().put(GROUP_SELECTID, "root");
                this.switchShow(false);
                this.cacheSelectedIds(new LinkedList<>());
            } else {
                this.getPageCache().put("isUpdateValue", "false");
                this.getModel().setValue("eventrule",
                    SerializationUtils.deSerializeFromBase64(this.getPageCache().get("eventRuleOldValue")));
            }
        }
    }

    /**
     * Reacts to field edits using only the first entry of the change set. Most branches clean up
     * value sets when a display field is cleared. The config copy is re-serialized at the end,
     * except when the accountid relation branch returns early, and that branch changes no config
     * data.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // For entry fields rowIndex is the edited row, and it is passed on to row-level setValue
        // calls.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String key =  e.getProperty().getName();
        AcctRuleCfg acctRuleCfg = this.getAcctRuleCfg();
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> valueSetData = acctRuleCfg.getDynamicExtractFieldCfgs();
        IDataModel dataModel = getModel();
        switch (key) {
            case "eventrule":
                // DynamicObject values are compared by reference here, not with equals.
                if(newValue != oldValue) {
                    // Keeps the previous event rule so a "No" in confirmCallBack can put it back.
                    this.getPageCache().put("eventRuleOldValue", SerializationUtils.serializeToBase64(oldValue));
                    if (newValue != null) {
                        // Replacing one rule with another asks first. Only the first selection,
                        // when there was no previous rule, reloads directly. In both cases
                        // isUpdateValue must be empty, because a rollback in progress skips both
                        // paths.
                        if (oldValue != null && StringUtils.isEmpty(this.getPageCache().get("isUpdateValue"))) {
                            ConfirmCallBackListener confirmCallBackListener =
                                new ConfirmCallBackListener("eventRule", this);
                            this.getView().showConfirm(
                                ResManager.loadKDString("切换事件规则，将清除核算目的及核算规则配置，请确认是否继续？", "FahAcctRuleEdit_3", "fi-ai-formplugin"),
                                MessageBoxOptions.OKCancel, confirmCallBackListener);
                        } else if(StringUtils.isEmpty(this.getPageCache().get("isUpdateValue"))) {
                            // First selection: header event fields and entry rows are filled
                            // straight away.
                            updateData((DynamicObject)newValue, true);
                        }
                    }else {
                        // Clearing the rule always asks for confirmation, and even a rollback flag
                        // does not skip it.
                        ConfirmCallBackListener confirmCallBackListener =
                            new ConfirmCallBackListener("eventRuleIsNull", this);
                        this.getView().showConfirm(
                            ResManager.loadKDString("清空事件规则，将清除核算目的及核算规则配置，请确认是否继续？", "FahAcctRuleEdit_4", "fi-ai-formplugin"),
                            MessageBoxOptions.OKCancel, confirmCallBackListener);
                        // The flag is also removed at the end of the branch, which covers both
                        // outcomes.
                        this.getPageCache().remove("isUpdateValue");
                    }
                    // Clearing the flag after handling means it suppresses only the single change
                    // caused by the rollback.
                    this.getPageCache().remove("isUpdateValue");
                }
                break;
            case "vouchertype":
            case "fcreator":
            case "attachment":
            case "account":
            case "referenceinformation":
            case "summary":
                // Clearing the display text of one of these fields drops its value set from the
                // store and nulls the hidden id, which is named after the field key plus "id".
                if(newValue == null || StringUtils.isEmpty(newValue)) {
                    // The id is parsed from text, so it must hold a number; clearData writes 0
                    // before nulling the display fields for that reason.
                    valueSetData.removeEx(Long.valueOf(String.valueOf(dataModel.getValue(key + "id"))));
                    dataModel.setValue(key + "id", null);
                }
                break;
            case "assgrp":
                // Assistant grouping is per row: the cleared text is replaced by the not-set
                // label. Because that label is not empty, the write does not re-enter this
                // clearing branch.
                if(newValue == null || StringUtils.isEmpty(newValue)) {
                    valueSetData.removeEx((Long)dataModel.getValue(key + "id"));
                    dataModel.setValue(key + "id", null, rowIndex);
                    dataModel.setValue("assgrp", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), rowIndex);
                }
                break;
            // When the row's new account value set extracts by RELATION, assgrp is locked on that
            // row, shows the relation label and loses its id. Any other account, or a cleared one,
            // unlocks assgrp and blanks its text when it has no id.
            case "accountid":
                if (null != newValue && 0L != (Long)newValue) {
                    DynamicExtractFieldValueSetData accountData = this.getAcctRuleCfg().getDynamicExtractFieldCfgs().get((Long)newValue);
                    if (null != accountData && !accountData.getFieldValueSetList().isEmpty()) {
                        ExtractTypeEnum getValueType = accountData.getFieldValueSetList().get(0).getGetValueType();
                        // Only the first field value set of the account decides the mode.
                        if (ExtractTypeEnum.RELATION == getValueType) {
                            this.getView().setEnable(false, rowIndex, "assgrp");
                            this.getModel().setValue("assgrp", ExtractTypeEnum.RELATION.getDesc().loadKDString(), rowIndex);
                            this.getModel().setValue("assgrpid", null, rowIndex);
                            return;
                        }
                    }
                }
                // Reached for a null or 0 account id, for an id missing from the store, and for
                // non-relation modes.
                this.getView().setEnable(true, rowIndex, "assgrp");
                Long assGrpId = (Long)this.getModel().getValue("assgrpid", rowIndex);
                // Setting assgrp to null here re-enters the assgrp branch, which ends by writing
                // the not-set label.
                if (null == assGrpId || 0L == assGrpId) {
                    this.getModel().setValue("assgrp", null, rowIndex);
                }
                break;
            // The amount display field stands for three value sets, so clearing it removes the
            // currency, exchange-rate and base-amount sets and nulls their ids.
            case "amount_base":
                if(newValue == null || StringUtils.isEmpty(newValue)) {
                    valueSetData.removeEx((Long)dataModel.getValue("amount_baseid"));
                    valueSetData.removeEx((Long)dataModel.getValue("exchangerateid"));
                    valueSetData.removeEx((Long)dataModel.getValue("currencyid"));
                    dataModel.setValue("amount_baseid", null);
                    dataModel.setValue("exchangerateid", null);
                    dataModel.setValue("currencyid", null);
                }
                break;
            // The cash-flow text stands for three value sets; clearing removes all three, nulls
            // their ids and restores the not-set label.
            case "cashflowitem":
                if (newValue == null || StringUtils.isEmpty(newValue)) {
                    valueSetData.removeEx((Long)dataModel.getValue("cashflowitemid"));
                    valueSetData.removeEx((Long)dataModel.getValue("cashflowsupitemid"));
                    valueSetData.removeEx((Long)dataModel.getValue("cashflowitemassgrpid"));
                    dataModel.setValue("cashflowitemid", null);
                    dataModel.setValue("cashflowsupitemid", null);
                    dataModel.setValue("cashflowitemassgrpid", null);
                    dataModel.setValue("cashflowitem", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"));
                }
                break;
            // The other-field text stands for five value sets; clearing removes all five, nulls
            // their ids and restores the not-set label.
            case "otherfield":
                if (newValue == null || StringUtils.isEmpty(newValue)) {
                    valueSetData.removeEx((Long)dataModel.getValue("quantityid"));
                    valueSetData.removeEx((Long)dataModel.getValue("measurementid"));
                    valueSetData.removeEx((Long)dataModel.getValue("unitpriceid"));
                    valueSetData.removeEx((Long)dataModel.getValue("biznumberid"));
                    valueSetData.removeEx((Long)dataModel.getValue("expiredateid"));
                    dataModel.setValue("quantityid", null);
                    dataModel.setValue("measurementid", null);
                    dataModel.setValue("unitpriceid",null);
                    dataModel.setValue("biznumberid", null);
                    dataModel.setValue("expiredateid", null);
                    dataModel.setValue("otherfield", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"));
                }
                break;
        }
        this.cacheAcctRuleCfg(acctRuleCfg);
    }

    /**
     * Resets the header fields that belong to one purpose and deletes every entry row. The value
     * sets in the config are kept, and updateData refills the fields afterwards from the config.
     */
    private void clearData() {
        IDataModel dataModel = this.getModel();
        // The four header ids are zeroed before their display fields are nulled. Nulling a
        // display field fires the clear branch of propertyChanged, which removes the config stored
        // under the current id. With 0 there, the real configs stay in the rule and can be
        // reloaded for another purpose. Using 0 rather than null also keeps
        // Long.valueOf(String.valueOf(...)) in that branch from parsing the text "null".
        dataModel.setValue("vouchertypeid", 0L);
        dataModel.setValue("fcreatorid", 0L);
        dataModel.setValue("attachmentid", 0L);
        dataModel.setValue("referenceinformationid", 0L);
        dataModel.setValue("vouchertype", null);
        dataModel.setValue("fcreator", null);
        dataModel.setValue("attachment", null);
        dataModel.setValue("referenceinformation", null);
        // The merge rule is a plain basedata value with no value set, so it is simply nulled.
        dataModel.setValue("groupmergerule", null);
        // Removes all rows; updateData re-creates them from the event rule's enabled lines.
        this.getModel().deleteEntryData("entryentity");
    }

    /**
     * Rebuilds the form from an event rule and the focused purpose. With isUpdateHead it first
     * refreshes the header event fields. It then records the event rule for rollback, clears the
     * purpose fields and rows, and creates one row per enabled event line. When a purpose is
     * focused, it fills that purpose's saved header (AcctInfo seq 0) and lines (seq n lands on row
     * n-1) from the cached config.
     */
    private void updateData(DynamicObject eventRule, boolean isUpdateHead) {
        IDataModel dataModel = this.getModel();
        AcctRuleCfg acctRuleCfg = this.getAcctRuleCfg();
        MainEntityType mainEntityType = null;
        if (isUpdateHead) {
            if (eventRule != null) {
                // group.id of the event rule is the source bill's entity number. Its metadata
                // turns stored field paths into long display names through FahAcctRuleUtils.
                String billType = eventRule.getString("group.id");
                mainEntityType = EntityMetadataCache.getDataEntityType(billType);
                dataModel.setValue("eventclass", eventRule.getLong("eventclass.id"));
                dataModel.setValue("eventtype", eventRule.getLong("eventtype.id"));
                dataModel.setValue("sourcebill", billType);
                // bizorg, bizdate and bookeddate hold field paths on the source bill; the form
                // shows their long names.
                String bizorg = eventRule.getString("bizorg");
                String bizdate = eventRule.getString("bizdate");
                String bookeddate = eventRule.getString("bookeddate");
                dataModel.setValue("bizorg", FahAcctRuleUtils.getFieldLongName(bizorg, mainEntityType));
                dataModel.setValue("bizdata", FahAcctRuleUtils.getFieldLongName(bizdate, mainEntityType));
                dataModel.setValue("bookeddate", FahAcctRuleUtils.getFieldLongName(bookeddate, mainEntityType));
            }else {
                dataModel.setValue("eventclass", null);
                dataModel.setValue("eventtype", null);
                dataModel.setValue("sourcebill", null);
                dataModel.setValue("bizorg", null);
                dataModel.setValue("bizdata", null);
                dataModel.setValue("bookeddate", null);
            }
        }
        // Stored on each call so that a later "No" in confirmCallBack restores the rule shown at
        // this point.
        this.getPageCache().put("eventRuleOldValue", SerializationUtils.serializeToBase64(eventRule));
        this.clearData();
        int i = 0;
        // Maps each created row index to the name of the entity that holds that row's amount
        // field; click reads it as entryNumber.
        Map<Integer, String> EntryNumberMap = new HashMap<>(4);
        if (eventRule != null) {
            mainEntityType = EntityMetadataCache.getDataEntityType(eventRule.getString("group.id"));
            for(DynamicObject row : eventRule.getDynamicObjectCollection("evtrule_line")) {
                // Disabled lines get no row, and i counts only created rows. With lines enabled,
                // disabled, enabled, rows 0 and 1 come from the first and third lines.
                if(!row.getBoolean("entry_enable")) {
                    continue;
                }
                // The new row gets index i, which is the index every setValue call below targets.
                this.getModel().createNewEntryRow("entryentity");
                dataModel.setValue("linetype", row.getLong("entry_linetype.id"), i);
                DynamicExtractFieldValueSetData amount =
                    ExtractFieldUtils.loadDynamicExtractFieldValueSetData(row.getLong("entry_amountid"));
                if (amount != null) {
                    // The amount text is a dotted field path on the source bill; it is kept raw in
                    // entry_amount and shown as a long name.
                    String amountField = amount.getFieldValueSetList().get(0).getTextValue();
                    dataModel.setValue("entry_amount", amountField, i);
                    dataModel.setValue("amount_original", FahAcctRuleUtils.getFieldLongName(amountField, mainEntityType), i);
                    // Only the first path segment is looked up. When it is not found, or belongs
                    // to the main entity, the row maps to the main entity; otherwise it maps to
                    // the entity that owns that property.
                    String[] entrys = amountField.split("\\.");
                    IDataEntityProperty prop = mainEntityType.findProperty(entrys[0]);
                    if (prop == null || prop.getParent() instanceof MainEntityType) {
                        EntryNumberMap.put(i, mainEntityType.getName());
                    } else {
                        IDataEntityType parentProp = prop.getParent();
                        if (parentProp != null) {
                            EntryNumberMap.put(i, parentProp.getName());
                        } else {
                            EntryNumberMap.put(i, mainEntityType.getName());
                        }
                    }
                }
                DynamicExtractFieldValueSetData currency =
                    ExtractFieldUtils.loadDynamicExtractFieldValueSetData(row.getLong("entry_currencyid"));
                if (currency != null) {
                    // The currency field path of the event line is shown as its long name on the
                    // row.
                    String currencyField = currency.getFieldValueSetList().get(0).getTextValue();
                    dataModel.setValue("currency", FahAcctRuleUtils.getFieldLongName(currencyField, mainEntityType), i);
                }
                // Links the row to its event line. saveDataToModel copies this into the line
                // AcctInfo, and validation reports rows by that line's seq.
                dataModel.setValue("eventlineruleid", row.getLong("id"), i);
                // The three summary columns start as not set; the purpose's saved values below may
                // overwrite them.
                dataModel.setValue("assgrp", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), i);
                dataModel.setValue("cashflowitem", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), i);
                dataModel.setValue("otherfield", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), i);
                i++;
            }
        }
        // Cached even when empty, so click can always deserialize the map.
        this.getPageCache().put("EntryNumberMap", SerializationUtils.serializeToBase64(EntryNumberMap));
        String nodeId =  this.getPageCache().get(GROUP_SELECTID);
        // With the root or nothing focused, only the event rows are built, and no purpose values
        // are read.
        if(StringUtils.isEmpty(nodeId) || "root".equals(nodeId)) {
            return;
        }
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> dynamicExtractFieldCfgs = acctRuleCfg.getDynamicExtractFieldCfgs();
        // These header fields are not configurable here; they show fixed descriptive texts for
        // every purpose.
        dataModel.setValue("acctdate", ResManager.loadKDString("事件.记账日期", "FahAcctRuleEdit_03", "fi-ai-formplugin"));
        dataModel.setValue("acctperiod", ResManager.loadKDString("记账日期所属期间", "FahAcctRuleEdit_04", "fi-ai-formplugin"));
        dataModel.setValue("bizdate", ResManager.loadKDString("事件.业务日期", "FahAcctRuleEdit_05", "fi-ai-formplugin"));
        dataModel.setValue("acctorg", ResManager.loadKDString("事件.业务单元的委托记账组织", "FahAcctRuleEdit_07", "fi-ai-formplugin"));
        dataModel.setValue("acctbook", ResManager.loadKDString("核算组织在核算目的下维护的账簿", "FahAcctRuleEdit_08", "fi-ai-formplugin"));
        // The purpose collection is looked up by the focused purpose id; each AcctInfo in it is
        // either the header record (seq 0) or a line record.
        if(acctRuleCfg.get(Long.parseLong(nodeId)) != null
            && acctRuleCfg.get(Long.parseLong(nodeId)).getValues() != null) {
            for(AcctInfo acctInfo : acctRuleCfg.get(Long.parseLong(nodeId)).getValues()) {
                if(acctInfo.getSeq() == 0) {
                    Long voucherType = acctInfo.getVoucherType();
                    Long creator = acctInfo.getCreator();
                    Long attachment = acctInfo.getAttachment();
                    Long groupmergerule = acctInfo.getGroupmergerule();
                    Long referenceInformation = acctInfo.getReferenceInformation();
                    // Hidden ids are written first; the display texts below are derived from the
                    // value sets those ids reference.
                    dataModel.setValue("vouchertypeid", voucherType);
                    dataModel.setValue("fcreatorid", creator);
                    dataModel.setValue("attachmentid", attachment);
                    dataModel.setValue("groupmergerule", groupmergerule);
                    dataModel.setValue("referenceinformationid", referenceInformation);
                    if(dynamicExtractFieldCfgs != null) {
                        DynamicExtractFieldValueSetData valueSetData = dynamicExtractFieldCfgs.get(voucherType);
                        if (valueSetData != null) {
                            // For the voucher type, getRefPropValue is the voucher type id, and
                            // its name is read from gl_vouchertype. An id of 0 or a missing
                            // voucher type leaves the text as cleared.
                            Long id = valueSetData.getFieldValueSetList().get(0).getRefPropValue();
                            if (id != null && id != 0) {
                                DynamicObject vouchertype = QueryServiceHelper.queryOne("gl_vouchertype", "name",
                                    new QFilter[] {new QFilter("id", "=", id)});
                                if(vouchertype != null) {
                                    dataModel.setValue("vouchertype", vouchertype.get("name"));
                                }
                            }
                        }
                        // The creator text depends on how it is extracted. A preset system field
                        // shows that enum's description, a source field shows its long name, and
                        // any other mode writes null.
                        DynamicExtractFieldValueSetData accRuleCreator = dynamicExtractFieldCfgs.get(creator);
                        String reWriteCreator = null;
                        if (accRuleCreator != null) {
                            List<DynamicExtractFieldValueSet> accRuleCreatorValSet = accRuleCreator.getFieldValueSetList();
                            if (accRuleCreatorValSet != null && !accRuleCreatorValSet.isEmpty()) {
                                DynamicExtractFieldValueSet accRuleCreatorVal = accRuleCreatorValSet.get(0);
                                if (accRuleCreatorVal != null) {
                                    switch (accRuleCreatorVal.getGetValueType()) {
                                        case PRESET_SYS_FIELD:
                                            reWriteCreator = Optional
                                                .ofNullable(PresetSysFieldEnum.parseByCode(accRuleCreatorVal.getTextValue()))
                                                .map(PresetSysFieldEnum::getDesc).orElse(null);
                                            break;
                                        case SOURCE_FIELD:
                                            reWriteCreator = FahAcctRuleUtils.getFieldLongName(accRuleCreatorVal.getTextValue(), mainEntityType);
                                    }
                                }
                            }
                        }
                        dataModel.setValue("fcreator", reWriteCreator);
                        // The attachment text is the long name of the first field value set's
                        // field path, or null when the attachment id has no value set.
                        dataModel.setValue("attachment",
                            dynamicExtractFieldCfgs.get(attachment) != null ? FahAcctRuleUtils.getFieldLongName(
                                dynamicExtractFieldCfgs.get(attachment).getFieldValueSetList().get(0).getTextValue(), mainEntityType) : null);
                        DynamicExtractFieldValueSetData referenceInformationData =
                            dynamicExtractFieldCfgs.get(referenceInformation);
                        if (referenceInformationData != null) {
                            List<DynamicExtractFieldValueSet> referenceInformationValueSetList = referenceInformationData.getFieldValueSetList();
                            if (null != referenceInformationValueSetList && !referenceInformationValueSetList.isEmpty()) {
                                // Reference information is stored as a JSON VchTplExpression; its
                                // translated expression text is what the field shows.
                                String expressionValue = referenceInformationValueSetList.get(0).getExpressionValue();
                                if (StringUtils.isNotEmpty(expressionValue)) {
                                    VchTplExpression expression =
                                        SerializationUtils.fromJsonString(expressionValue, VchTplExpression.class);
                                    dataModel.setValue("referenceinformation", expression.getExprTran());
                                }
                            }
                        }
                    }
                }else {
                    // A line record. The seq maps to a row index, and missing rows are created so
                    // the saved line always has a row to land on.
                    String acctDirection = acctInfo.getAcctDirection();
                    Long amount = acctInfo.getAmount();
                    Long currency = acctInfo.getCurrency();
                    Long exchangerate = acctInfo.getExchangeRate();
                    Long account = acctInfo.getAccount();
                    Long assGrp = acctInfo.getAssGrp();
                    Long summary = acctInfo.getSummary();
                    Long cashFlowItem = acctInfo.getCashFlowItem();
                    Long cashFlowsupItem = acctInfo.getCashFlowsupItem();
                    Long cashFlowItemassgrp = acctInfo.getCashFlowItemAssgrp();
                    Long quantity = acctInfo.getQuantity();
                    Long measurement = acctInfo.getMeasurement();
                    Long unitprice = acctInfo.getUnitprice();
                    Long biznumber = acctInfo.getBiznumber();
                    Long expiredate = acctInfo.getExpiredate();
                    int index = acctInfo.getSeq() - 1;
                    int currentEntryCount = getModel().getEntryRowCount("entryentity");
                    // Seq 5 with 3 rows gives index 4, so 4 - 3 + 1 = 2 rows are added, making 5.
                    if (currentEntryCount <= index) {
                        getModel().batchCreateNewEntryRow("entryentity", (index - currentEntryCount + 1));
                    }
                    // Writing accountid fires the accountid branch of propertyChanged, which may
                    // lock assgrp on this row; the assgrp text is set again further down.
                    dataModel.setValue("amount_baseid", amount, index);
                    dataModel.setValue("currencyid",currency, index);
                    dataModel.setValue("exchangerateid", exchangerate, index);
                    dataModel.setValue("accountid", account, index);
                    dataModel.setValue("assgrpid", assGrp, index);
                    dataModel.setValue("summaryid", summary, index);
                    dataModel.setValue("cashflowitemid", cashFlowItem, index);
                    dataModel.setValue("cashflowsupitemid", cashFlowsupItem, index);
                    dataModel.setValue("cashflowitemassgrpid", cashFlowItemassgrp, index);
                    dataModel.setValue("quantityid", quantity, index);
                    dataModel.setValue("measurementid",measurement, index);
                    dataModel.setValue("unitpriceid",unitprice, index);
                    dataModel.setValue("biznumberid", biznumber, index);
                    dataModel.setValue("expiredateid", expiredate, index);
                    dataModel.setValue("acctdirection", acctDirection, index);
                    dataModel.setValue("isneedmerge", acctInfo.getIsneedmerge(), index);
                    dataModel.setValue("amountreverse", acctInfo.getAmountreverse(), index);
                    // Display texts are only derived when the config has a value-set store.
                    if (dynamicExtractFieldCfgs != null) {
                        if(dynamicExtractFieldCfgs.get(amount) != null) {
                            dataModel.setValue("amount_base",
                                FahAcctRuleUtils.getFieldLongName(
                                    dynamicExtractFieldCfgs.get(amount).getFieldValueSetList().get(0).getTextValue(),
                                    mainEntityType),
                                index);
                        }
                        // The account text depends on the extraction mode. A source field shows
                        // its long name, a mapping shows the value map's group name, a relation
                        // shows the relation label, and a reference field shows a caption prefix,
                        // a dot and the field name.
                        boolean accountIsRelation = false;
                        if(dynamicExtractFieldCfgs.get(account) != null) {
                            DynamicExtractFieldValueSet valueset = dynamicExtractFieldCfgs.get(account).getFieldValueSetList().get(0);
                            if(ExtractTypeEnum.SOURCE_FIELD == valueset.getGetValueType()){
                                dataModel.setValue("account", FahAcctRuleUtils.getFieldLongName(valueset.getTextValue(), mainEntityType), index);
                            }else if(ExtractTypeEnum.MAPPING == valueset.getGetValueType()) {
                                // The mapping id is read from the first entry of the first field
                                // value set.
                                Long mapId = valueset.getFieldValueSetEntry().get(0).getMappingId();
                                if(mapId != null) {
                                    DynamicObject map = QueryServiceHelper.queryOne("fah_valmap_typenew", "group.name group",
                                        new QFilter[] {new QFilter("id", "=", mapId)});
                                    if (map == null) {
                                        // A mapping whose record no longer exists skips the rest
                                        // of this line record, so its assgrp, cash-flow,
                                        // other-field and summary texts keep the defaults set when
                                        // the row was created.
                                        continue;
                                    }
                                    dataModel.setValue("account", map.getString("group"), index);
                                }
                            } else if (ExtractTypeEnum.RELATION == valueset.getGetValueType()) {
                                // Remembered so that the assgrp text below shows the relation
                                // label instead of not set.
                                accountIsRelation = true;
                                dataModel.setValue("account", ExtractTypeEnum.RELATION.getDesc().loadKDString(), index);
                            } else if (ExtractTypeEnum.REFERENCE_FIELD == valueset.getGetValueType()) {
                                // For a reference field the text value holds the numeric id of the
                                // reference field record.
                                String textValue = valueset.getTextValue();
                                if (StringUtils.isNotEmpty(textValue)) {
                                    long referenceFieldId = Long.parseLong(textValue);
                                    EvtReferenceFieldDto referenceFieldDto = FahEventRuleDao.queryReferenceFieldById(referenceFieldId);
                                    if (null != referenceFieldDto) {
                                        String captionPrefix = "";
                                        // evtLineId 0 marks a field from the basic information;
                                        // any other value takes the row's line type name as the
                                        // prefix.
                                        if (referenceFieldDto.getEvtLineId() == 0L) {
                                            captionPrefix = ResManager.loadKDString("基本信息", "FahDynFieldValSetDetailEdit_5", "fi-ai-formplugin");
                                        } else {
                                            DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", index);
                                            if (null != lineType) {
                                                captionPrefix = lineType.getString("name");
                                            }
                                        }
                                        dataModel.setValue("account",
                                            captionPrefix + "." + referenceFieldDto.getFieldName(), index);
                                    }
                                }
                            }
                        }
                        // Assistant grouping shows set when its value set exists, the relation
                        // label when the account is a relation, and not set otherwise.
                        dataModel.setValue("assgrp",
                            dynamicExtractFieldCfgs.get(assGrp) != null
                                ? ResManager.loadKDString("已设置", "FahAcctRuleEdit_01", "fi-ai-formplugin")
                                : accountIsRelation
                                ? ExtractTypeEnum.RELATION.getDesc().loadKDString()
                                : ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"),
                            index);
                        // Cash flow counts as set when any of its three value sets exists.
                        dataModel.setValue("cashflowitem", (dynamicExtractFieldCfgs.get(cashFlowItem) == null
                            && dynamicExtractFieldCfgs.get(cashFlowsupItem) == null
                            && dynamicExtractFieldCfgs.get(cashFlowItemassgrp) == null)
                            ? ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin")
                            : ResManager.loadKDString("已设置", "FahAcctRuleEdit_01", "fi-ai-formplugin"),
                            index);
                        // Other fields count as set when any of the five value sets exists.
                        dataModel.setValue("otherfield", (dynamicExtractFieldCfgs.get(quantity) == null
                            && dynamicExtractFieldCfgs.get(measurement) == null
                            && dynamicExtractFieldCfgs.get(unitprice) == null
                            && dynamicExtractFieldCfgs.get(biznumber) == null
                            && dynamicExtractFieldCfgs.get(expiredate) == null)
                            ? ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin")
                            : ResManager.loadKDString("已设置", "FahAcctRuleEdit_01", "fi-ai-formplugin"),
                            index);
                        // The summary, like reference information, is a JSON expression whose
                        // translated text is shown on the row.
                        DynamicExtractFieldValueSetData summaryData = dynamicExtractFieldCfgs.get(summary);

                        if (summaryData != null) {
                            List<DynamicExtractFieldValueSet> summaryValueSetList = summaryData.getFieldValueSetList();
                            if (null != summaryValueSetList && !summaryValueSetList.isEmpty()) {
                                String expressionValue = summaryValueSetList.get(0).getExpressionValue();
                                if (StringUtils.isNotEmpty(expressionValue)) {
                                    VchTplExpression expression =
                                        SerializationUtils.fromJsonString(expressionValue, VchTplExpression.class);
                                    dataModel.setValue("summary", expression.getExprTran(), index);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a tree node click. The delete button and the data panels follow whether a purpose
     * node was clicked. Before switching, the form values are flushed into the previously focused
     * purpose, and then the form is rebuilt for the new node.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The listener interface's default handler runs first, before any cache or form change.
        TreeNodeClickListener.super.treeNodeClick(evt);
        String nodeId = (String) evt.getNodeId();
        boolean isRoot = StringUtils.isEmpty(nodeId) || nodeId.equals("root");
        this.getView().setEnable(!isRoot, BTNDELETE);
        switchShow(!isRoot);
        // At this point GROUP_SELECTID still holds the previous node, which is what
        // saveDataToModel needs.
        String lastNodeId = this.getPageCache().get(GROUP_SELECTID);
        if(StringUtils.isNotEmpty(lastNodeId)
            && !"root".equals(lastNodeId)
            && !lastNodeId.equals(nodeId)) {
            // Flushes only when leaving a real purpose for a different node; clicking the same
            // node again reloads without saving.
            this.saveDataToModel(lastNodeId);
        }
        // Updated only after the flush, so the reload below reads the newly focused purpose.
        this.getPageCache().put(GROUP_SELECTID, nodeId);
        Object eventRule = this.getModel().getValue("eventrule");
        // Without an event rule there are no rows to build, and the form is left as it is.
        if(eventRule != null) {
            this.updateData((DynamicObject) eventRule, false);
        }
    }

    /**
     * Copies the header id, localized name, number and event rule id into the cached config. It
     * runs at save time because the config may have been replaced by an empty one when the event
     * rule changed.
     */
    private void saveHeadToModel() {
        AcctRuleCfg acctRuleCfg = this.getAcctRuleCfg();
        IDataModel model = this.getModel();
        acctRuleCfg.setId((Long) this.getModel().getValue("id"));
        // The name field holds an ILocaleString; only its value for the current locale is stored.
        acctRuleCfg.setName(((ILocaleString) this.getModel().getValue("name")).getLocaleValue());
        acctRuleCfg.setNumber((String) model.getValue("number"));
        acctRuleCfg.setEventRuleId((Long) model.getValue("eventrule_id"));
        this.cacheAcctRuleCfg(acctRuleCfg);
    }

    /**
     * Copies the form into the given purpose collection. The header fields go into the AcctInfo
     * with seq 0, and entry row i goes into seq i + 1. Existing AcctInfo objects are reused, so
     * fields not written here keep their stored values. Nothing happens when no purpose is focused
     * or the purpose is not in the config.
     */
    private void saveDataToModel(String selectedGroup) {
        // The guard reads GROUP_SELECTID rather than the argument. Both callers run it while
        // GROUP_SELECTID still equals the purpose being saved.
        String nodeId =  this.getPageCache().get(GROUP_SELECTID);
        if(StringUtils.isEmpty(nodeId) || "root".equals(nodeId)) {
            return;
        }

        AcctRuleCfg acctRuleCfg = this.getAcctRuleCfg();
        // The tree node id is the purpose id in decimal text, so it parses straight back to the
        // collection key.
        Long groupId = Long.parseLong(selectedGroup);
        AcctPurposeCollection acctPurposeCollection = acctRuleCfg.get(groupId);
        if(acctPurposeCollection == null) {
            return;
        }
        // get(0) fetches the header record; a new AcctInfo is created when the purpose has never
        // been saved.
        AcctInfo acctInfo = acctPurposeCollection.get(0);
        if(acctInfo == null) {
            acctInfo = new AcctInfo();
        }
        IDataModel model = this.getModel();
        // Seq 0 is what updateData and validation use to tell the header record from line records.
        acctInfo.setSeq(0);
        acctInfo.setAcctGroupId(groupId);
        acctInfo.setAcctOrg((Long) model.getValue("acctorgid"));
        acctInfo.setAcctBook((Long)model.getValue("acctbookid"));
        acctInfo.setVoucherType((Long)model.getValue("vouchertypeid"));
        acctInfo.setCreator((Long)model.getValue("fcreatorid"));
        acctInfo.setAttachment((Long)model.getValue("attachmentid"));
        acctInfo.setReferenceInformation((Long)model.getValue("referenceinformationid"));
        acctInfo.setGroupmergerule((Long)model.getValue("groupmergerule_id"));
        acctPurposeCollection.add(acctInfo);
        int i = 0;
        // Row order gives the seq: the first row becomes seq 1, which updateData puts back on row
        // 0.
        for(DynamicObject entry : model.getEntryEntity("entryentity")) {
            int index = i + 1;
            // An existing line record with this seq is updated in place instead of replaced.
            AcctInfo acctLine = acctPurposeCollection.get(index);
            if(acctLine == null) {
                acctLine = new AcctInfo();
            }
            acctLine.setSeq(index);
            acctLine.setEventLineRuleId(entry.getLong("eventlineruleid"));
            acctLine.setAcctDirection(entry.getString("acctdirection"));
            acctLine.setIsneedmerge(entry.getBoolean("isneedmerge"));
            acctLine.setAmountreverse(entry.getBoolean("amountreverse"));
            acctLine.setAmount(entry.getLong("amount_baseid"));
            acctLine.setCurrency(entry.getLong("currencyid"));
            acctLine.setExchangeRate(entry.getLong("exchangerateid"));
            acctLine.setAccount(entry.getLong("accountid"));
            acctLine.setAssGrp(entry.getLong("assgrpid"));
            acctLine.setSummary(entry.getLong("summaryid"));
            acctLine.setCashFlowItem(entry.getLong("cashflowitemid"));
            acctLine.setCashFlowItemAssgrp(entry.getLong("cashflowitemassgrpid"));
            acctLine.setCashFlowsupItem(entry.getLong("cashflowsupitemid"));
            acctLine.setQuantity(entry.getLong("quantityid"));
            acctLine.setMeasurement(entry.getLong("measurementid"));
            acctLine.setUnitprice(entry.getLong("unitpriceid"));
            acctLine.setBiznumber(entry.getLong("biznumberid"));
            acctLine.setExpiredate(entry.getLong("expiredateid"));
            acctPurposeCollection.add(acctLine);
            i++;
        }
        // The collection belongs to the config copy read above, so the changes persist only
        // through this write.
        this.cacheAcctRuleCfg(acctRuleCfg);
    }

    /**
     * Each call deserializes a fresh copy of the config from the page cache, so changes persist
     * only once cacheAcctRuleCfg writes them back, and the last write in an event wins. With
     * nothing cached it creates and caches an empty config, which has no value-set store set.
     */
    private AcctRuleCfg getAcctRuleCfg() {
        AcctRuleCfg acctRuleCfg;
        // Both null and empty cache text count as absent.
        if (!StringUtils.isEmpty(this.getPageCache().get("AcctRuleCfg"))) {
            acctRuleCfg = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("AcctRuleCfg"));
        } else {
            // This empty config is cached straight away, so later calls in the same event get the
            // same empty state.
            acctRuleCfg = new AcctRuleCfg();
            this.cacheAcctRuleCfg(acctRuleCfg);
        }
        return acctRuleCfg;
    }

    /**
     * Serializes the whole config to Base64 under the "AcctRuleCfg" page-cache key, replacing the
     * previous copy.
     */
    private void cacheAcctRuleCfg(AcctRuleCfg acctRuleCfg) {
        this.getPageCache().put("AcctRuleCfg", SerializationUtils.serializeToBase64(acctRuleCfg));
    }

    /**
     * Opens a multi-select list F7 of enabled accounting purposes, excluding those already in the
     * tree. The selection returns to closedCallBack as "accountPurposeSelected".
     */
    private void showAcctPurposeForm() {
        ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);
        para.setLookUp(true);
        para.setShowTitle(false);
        para.setBillFormId("fah_evt_accountpurpose");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        // Multi-select lets several purposes come back in one ListSelectedRowCollection, and
        // updateDataAndTree handles each of them.
        para.setMultiSelect(true);

        ListFilterParameter filterParam = new ListFilterParameter();
        QFilter filter = new QFilter("enable", "=", "1");
        // The not-in filter is only added when something is selected, so no empty id list is ever
        // passed to it.
        if(!this.getSelectedIds().isEmpty()) {
            filter.and(new QFilter("id", "not in", this.getSelectedIds().toArray()));
        }
        filterParam.setFilter(filter);
        para.setListFilterParameter(filterParam);
        // The action id here is the label closedCallBack matches to add the picked purposes.
        para.setCloseCallBack(new CloseCallBack(this,"accountPurposeSelected"));
        this.getView().showForm(para);
    }

    /**
     * Deserializes a Base64 value set returned by a sub-form; an empty or null string gives null.
     */
    private DynamicExtractFieldValueSetData getReturnData(String returnData) {
        if (StringUtils.isEmpty(returnData)){
            return null;
        }
        return SerializationUtils.deSerializeFromBase64(returnData);
    }

    /**
     * Applies what a sub-form returned, keyed by the action id set when it was opened. Value-set
     * replies put the new set into the store under its branch id and write that id into the hidden
     * field; the "#" ids are converted by DynFieldValueSetUtil helpers. The config copy read here
     * is cached at the end of the method.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // A null return means the sub-form was closed without a result, so nothing changes.
        if(returnData == null) {
            return;
        }
        // Stays 0 when the reply is not a Map or carries no value set, and 0 is the cleared-id
        // marker used elsewhere.
        Long branchId = 0L;
        DynamicExtractFieldValueSetData data = null;
        String dynFldDesc = null;
        // Map replies carry the serialized value set under dynFldVal and its display text under
        // dynFldDesc.
        if (returnData instanceof Map) {
            data = getReturnData((String) ((Map)returnData).get("dynFldVal"));
            if (data != null) {
                branchId = data.getBranchId();
                dynFldDesc = (String) ((Map)returnData).get("dynFldDesc");
            }
        }
        IDataModel model = this.getModel();
        AcctRuleCfg acctRuleCfg = this.getAcctRuleCfg();
        // The action id names the field or sub-form that was closed; see createFormShowParameter
        // and the click handler.
        String number = evt.getActionId();
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> valueSetDatas =
            acctRuleCfg.getDynamicExtractFieldCfgs();
        switch (number) {
            case "accountPurposeSelected":
                // returnData is already known to be non-null at this point.
                if (returnData != null) {
                    updateDataAndTree(acctRuleCfg, (ListSelectedRowCollection)returnData);
                }
                break;
            case "vouchertype":
                // An empty reply clears the voucher type. Nulling the text also fires the clear
                // branch of propertyChanged, which removes the same value set and nulls the id.
                Long oldId  = (Long)model.getValue("vouchertypeid");
                if(data == null) {
                    // Nulling the text here is what fires that clear branch.
                    model.setValue("vouchertype", null);
                    this.cacheDynamicExtractFieldCfg(valueSetDatas, oldId, null);
                    return;
                }
                // The first field value set's reference value is the voucher type id; its name
                // becomes the shown text.
                Long id = data.getFieldValueSetList().get(0).getRefPropValue();
                if (id != null) {
                    DynamicObject vouchertype = QueryServiceHelper.queryOne("gl_vouchertype", "name",
                        new QFilter[] {new QFilter("id", "=", id)});
                    model.setValue("vouchertype", vouchertype.get("name"));
                }
                // The old value set is removed and the new one added before the hidden id moves to
                // the new branch id.
                this.cacheDynamicExtractFieldCfg(valueSetDatas, oldId, data);
                // The branch id is the key under which the new set is stored, so the id field and
                // the store stay in step.
                model.setValue("vouchertypeid", branchId);
                break;
            case "fcreator":
            case "attachment":
                this.updateCloseBack(valueSetDatas, data, dynFldDesc, number);
                break;
            case "fah_amountset":
                // The amount sub-form replies with an Object[]. Element 0 maps currency, exchange
                // rate and amount to branch ids, element 1 holds the new value sets, and element 2
                // holds the amount display text.
                Object returnDatas[] =(Object[]) SerializationUtils.deSerializeFromBase64(String.valueOf(returnData));
                HashMap<String, Long> valueSetId = (HashMap<String, Long>)returnDatas[0];
                // The three old sets are removed before the new ones are added, so sets left out
                // of the reply do not linger.
                valueSetDatas.removeEx((Long)model.getValue("currencyid"));
                valueSetDatas.removeEx((Long)model.getValue("exchangerateid"));
                valueSetDatas.removeEx((Long)model.getValue("amount_baseid"));
                // The new sets are added all at once; the hidden ids below point at them by branch
                // id.
                valueSetDatas.addAll((Collection<DynamicExtractFieldValueSetData>)returnDatas[1]);
                model.setValue("currencyid", valueSetId.get("currency"));
                model.setValue("exchangerateid", valueSetId.get("exchangerate"));
                Long amountid = valueSetId.get("amount");
                model.setValue("amount_baseid", amountid);
                // The amount text is only written when an amount branch id came back.
                if (amountid != null) {
                    model.setValue("amount_base", returnDatas[2]);
                }
                break;
            case "account":
                // An empty reply clears the account. Otherwise the shown text follows the
                // extraction mode: a mapping shows the value map's group name, and the other modes
                // show the sub-form's description.
                Long accountOldId  = (Long)model.getValue("accountid");
                if(data == null) {
                    model.setValue("account", null);
                    this.cacheDynamicExtractFieldCfg(valueSetDatas, accountOldId, null);
                    return;
                }
                // Only the first field value set decides the display mode.
                DynamicExtractFieldValueSet valueset = data.getFieldValueSetList().get(0);
                if (ExtractTypeEnum.SOURCE_FIELD == valueset.getGetValueType()) {
                    model.setValue("account", dynFldDesc);
                } else if (ExtractTypeEnum.MAPPING == valueset.getGetValueType()) {
                    Long mapId = valueset.getFieldValueSetEntry().get(0).getMappingId();
                    if (mapId != null) {
                        DynamicObject map = QueryServiceHelper.queryOne("fah_valmap_typenew", "group.name group", new QFilter[] {new QFilter("id", "=", mapId)});
                        model.setValue("account", map.getString("group"));
                    }
                } else if (ExtractTypeEnum.RELATION == valueset.getGetValueType()
                         || ExtractTypeEnum.REFERENCE_FIELD == valueset.getGetValueType()){
                    model.setValue("account", dynFldDesc);
                }
                // The config is also cached before accountid is set. Writing accountid fires
                // propertyChanged, which reads the config and so needs the new value set already
                // present.
                this.cacheDynamicExtractFieldCfg(valueSetDatas, accountOldId, data);
                this.cacheAcctRuleCfg(acctRuleCfg);
                // Setting accountid runs the relation check in propertyChanged that may lock
                // assgrp for this row.
                model.setValue("accountid", branchId);
                break;
            case "assgrp":
                // An empty reply leaves dynFldDesc null and branchId 0, so the text clears (and
                // the assgrp branch of propertyChanged writes the not-set label) while the id
                // becomes 0.
                model.setValue("assgrp", dynFldDesc);
                // The set under the row's current assgrp id is swapped for the new one, or just
                // removed when data is null.
                this.cacheDynamicExtractFieldCfg(valueSetDatas, (Long) model.getValue("assgrpid"), data);
                model.setValue("assgrpid", branchId);
                break;
            // The cash-flow sub-form replies with an Object[]. Element 0 maps each field key to a
            // serialized value set or empty text, and element 1 holds the display text; the three
            // old sets are removed first.
            case "cashflowitem":
                valueSetDatas.removeEx((Long)model.getValue("cashflowitemid"));
                valueSetDatas.removeEx((Long)model.getValue("cashflowsupitemid"));
                valueSetDatas.removeEx((Long)model.getValue("cashflowitemassgrpid"));
                // This re-uses the returnDatas variable declared in the amount case, since both
                // cases share one switch scope.
                returnDatas =(Object[]) SerializationUtils.deSerializeFromBase64(String.valueOf(returnData));
                Map<String, String> cashFlowMap = (HashMap<String, String>)returnDatas[0];
                if (null != cashFlowMap) {
                    for (Map.Entry<String, String> entry : cashFlowMap.entrySet()) {
                        // Keys are field names, so key plus "id" is the matching hidden id field;
                        // empty text nulls that id.
                        if (StringUtils.isNotEmpty(entry.getValue())) {
                            DynamicExtractFieldValueSetData valueSetData = SerializationUtils.deSerializeFromBase64(entry.getValue());
                            model.setValue(entry.getKey() + "id", valueSetData.getBranchId());
                            valueSetDatas.add(valueSetData);
                        }else {
                            model.setValue(entry.getKey() + "id", null);
                        }
                    }
                }
                // Element 1 of the reply becomes the cash-flow display text.
                model.setValue("cashflowitem", returnDatas[1]);
                break;
            // The other-field sub-form replies in the same shape as the amount one, with five
            // branch ids and their value sets; the shown text is set to the set label.
            case "fah_otherfieldset":
                Object[] returnDatass =(Object[]) SerializationUtils.deSerializeFromBase64(String.valueOf(returnData));
                HashMap<String, Long> otherfieldValueSetId = (HashMap<String, Long>)returnDatass[0];
                valueSetDatas.removeEx((Long)model.getValue("quantityid"));
                valueSetDatas.removeEx((Long)model.getValue("measurementid"));
                valueSetDatas.removeEx((Long)model.getValue("unitpriceid"));
                valueSetDatas.removeEx((Long)model.getValue("biznumberid"));
                valueSetDatas.removeEx((Long)model.getValue("expiredateid"));
                Collection<DynamicExtractFieldValueSetData> otherFieldDatas = (Collection<DynamicExtractFieldValueSetData>)returnDatass[1];
                valueSetDatas.addAll(otherFieldDatas);
                model.setValue("quantityid", otherfieldValueSetId.get("quantity"));
                model.setValue("measurementid", otherfieldValueSetId.get("measurement"));
                model.setValue("unitpriceid", otherfieldValueSetId.get("unitprice"));
                model.setValue("biznumberid", otherfieldValueSetId.get("biznumber"));
                model.setValue("expiredateid", otherfieldValueSetId.get("expiredate"));
                // The text is set even when every returned id is null.
                model.setValue("otherfield", ResManager.loadKDString("已设置", "FahAcctRuleEdit_01", "fi-ai-formplugin"));
                break;
            // For a summary expression the helper returns a pair of the value set and its display
            // text. A null pair leaves everything unchanged.
            case "summary#":
                PairTuple<DynamicExtractFieldValueSetData, String> dataTuple = DynFieldValueSetUtil.
                    convertToDataOfExpression(returnData, getAcctRuleId(), "fah_acctrule",
                        "summary");
                if (null != dataTuple) {
                    data = dataTuple.getKey();
                    model.setValue("summary", dataTuple.getValue());
                    // The old set is removed under the current id before summaryid is moved to the
                    // new branch id.
                    valueSetDatas.removeEx((Long)model.getValue("summaryid"));
                    model.setValue("summaryid", data.getBranchId());
                    valueSetDatas.add(data);
                }
                break;
            case "referenceinformation#":
                dataTuple = DynFieldValueSetUtil.
                    convertToDataOfExpression(returnData, getAcctRuleId(), "fah_acctrule",
                        "referenceinformation");
                if (null != dataTuple) {
                    data = dataTuple.getKey();
                    model.setValue("referenceinformation", dataTuple.getValue());
                    valueSetDatas.removeEx((Long)model.getValue("referenceinformationid"));
                    model.setValue("referenceinformationid", data.getBranchId());
                    valueSetDatas.add(data);
                }
                break;
            // For a bill-field creator the value set and text come from convertToDataOfBillField;
            // the attachment case below works the same way.
            case "fcreator#":
                dataTuple = DynFieldValueSetUtil.
                    convertToDataOfBillField(returnData, getAcctRuleId(), "fah_acctrule",
                        "fcreator");
                if (null != dataTuple) {
                    data = dataTuple.getKey();
                    model.setValue("fcreator", dataTuple.getValue());
                    valueSetDatas.removeEx((Long)model.getValue("fcreatorid"));
                    model.setValue("fcreatorid", data.getBranchId());
                    valueSetDatas.add(data);
                }
                break;
            case "attachment#":
                dataTuple = DynFieldValueSetUtil.
                    convertToDataOfBillField(returnData, getAcctRuleId(), "fah_acctrule",
                        "attachment");
                if (null != dataTuple) {
                    data = dataTuple.getKey();
                    model.setValue("attachment", dataTuple.getValue());
                    valueSetDatas.removeEx((Long)model.getValue("attachmentid"));
                    model.setValue("attachmentid", data.getBranchId());
                    valueSetDatas.add(data);
                }
                break;
            // For a constant voucher type the set comes from convertToDataOfConstant; when it
            // carries a voucher type id, that type's name replaces the returned text.
            case "vouchertype#":
                dataTuple = DynFieldValueSetUtil.convertToDataOfConstant(returnData, getAcctRuleId(),
                    "fah_acctrule", "vouchertype");
                if (null != dataTuple) {
                    data = dataTuple.getKey();
                    model.setValue("vouchertype", dataTuple.getValue());
                    valueSetDatas.removeEx((Long)model.getValue("vouchertypeid"));
                    model.setValue("vouchertypeid", data.getBranchId());
                    valueSetDatas.add(data);
                    // Reads the id the constant points at so the shown name matches the stored
                    // voucher type.
                    Long newId = data.getFieldValueSetList().get(0).getRefPropValue();
                    if (newId != null) {
                        DynamicObject vouchertype = QueryServiceHelper.queryOne("gl_vouchertype", "name", new QFilter[] {new QFilter("id", "=", newId)});
                        model.setValue("vouchertype", vouchertype.get("name"));
                    }
                }
                break;
        }
        // The local config copy, holding this callback's store changes, is written back last.
        this.cacheAcctRuleCfg(acctRuleCfg);
    }

    /**
     * Shared close-callback handling for creator and attachment. number is the field key, and its
     * hidden id field is number plus "id".
     */
    private void updateCloseBack(BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> valueSetDatas,
        DynamicExtractFieldValueSetData data, String dynFldDesc, String number) {
        IDataModel model = this.getModel();
        // The old id is read before anything changes, so its value set can be removed.
        Long oldId  = (Long)model.getValue(number + "id");
        // An empty reply clears the text, which also fires the clear branch of propertyChanged for
        // that field, and drops the old set.
        if(data == null) {
            model.setValue(number , null);
            this.cacheDynamicExtractFieldCfg(valueSetDatas, oldId, null);
            return;
        }
        model.setValue(number, dynFldDesc);
        this.cacheDynamicExtractFieldCfg(valueSetDatas, oldId, data);
        model.setValue(number +"id", data.getBranchId());
    }

    /**
     * Adds each picked purpose that is not yet in the config. Each one gets a tree node under the
     * root, a new collection with an id from the fah_evt_acctgroup sequence, and the next seq from
     * GROUP_MAXSEQ. With GROUP_MAXSEQ at "4" and two new picks, the seqs are 4 and 5 and the cache
     * holds "6". The caller caches the config afterwards.
     */
    private void updateDataAndTree(AcctRuleCfg acctRuleCfg, ListSelectedRowCollection returnData) {
        TreeView tree = this.getView().getControl(LEFT_TREE);
        // An empty selection leaves the tree, the config and the delete button unchanged.
        if(returnData.isEmpty()) {
            return;
        }
        List<Long> ids = this.getSelectedIds();
        for(ListSelectedRow listSelectedRow : returnData) {
            Long id = (Long) listSelectedRow.getPrimaryKeyValue();
            // A purpose already in the config is skipped, so picking it twice adds no duplicate.
            if(acctRuleCfg.get(id) != null) {
                continue;
            }
            ids.add(id);
            TreeNode node = new TreeNode();
            node.setText(listSelectedRow.getName());
            node.setId(String.valueOf(id));
            node.setParentid("root");
            tree.addNode(node);
            AcctPurposeCollection acctPurposeCollection = new AcctPurposeCollection();
            // A reader and one sequence value are taken for each new purpose.
            SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
            Long[] groupId = sReader.getSequences(new Long[1], "fah_evt_acctgroup", 1);
            acctPurposeCollection.setAcctPurposeId(id);
            acctPurposeCollection.setId(groupId[0]);
            // GROUP_MAXSEQ is set by initLeftTree, so this parse expects the tree to have been
            // built first.
            int maxSeq = Integer.parseInt(this.getPageCache().get(GROUP_MAXSEQ));
            acctPurposeCollection.setSeq(maxSeq);
            acctPurposeCollection.setName(listSelectedRow.getName());
            this.getPageCache().put(GROUP_MAXSEQ, String.valueOf(maxSeq +1));
            acctRuleCfg.add(acctPurposeCollection);
        }
        // The delete button is enabled once purposes are added; the focused node does not change
        // here.
        this.getView().setEnable(true, BTNDELETE);
        this.cacheSelectedIds(ids);
    }

    /**
     * true shows the public and line panels and hides the purpose placeholder; false does the
     * reverse.
     */
    private void switchShow(boolean isShowData) {
        this.getView().setVisible(isShowData, "publicinfo_flex", "lineinfo_flex");
        this.getView().setVisible(!isShowData, "acctpurposeflex");
    }

    /**
     * Swaps one value set in the store: the entry under id is removed, and data, when present, is
     * added under its own branch id. The store belongs to the caller's config copy and must be
     * cached by the caller.
     */
    private void cacheDynamicExtractFieldCfg(
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> valueSetDatas, Long id,
        DynamicExtractFieldValueSetData data) {
        // The removal comes first, so passing null data only clears the entry.
        valueSetDatas.removeEx(id);
        if (data != null) {
            valueSetDatas.add(data);
        }
    }

    /**
     * Returns the ids of the purposes in the tree, in the order they were added. Each call
     * deserializes a fresh copy, so changes must be written back with cacheSelectedIds.
     */
    private List<Long> getSelectedIds() {
        List<Long> selectedIds;
        // An empty or missing cache value gives a new empty list, which is cached immediately.
        if (!StringUtils.isEmpty(this.getPageCache().get("acctPurposeSelectId"))) {
            selectedIds =
                SerializationUtils.deSerializeFromBase64(this.getPageCache().get("acctPurposeSelectId"));
        } else {
            selectedIds = new LinkedList<>();
            this.cacheSelectedIds(selectedIds);
        }
        return selectedIds;
    }

    /**
     * Replaces the whole cached list with this one, serialized to Base64.
     */
    private void cacheSelectedIds(List<Long> selectedIds) {
        this.getPageCache().put("acctPurposeSelectId", SerializationUtils.serializeToBase64(selectedIds));
    }

    /**
     * After the savenew operation, the cached config is persisted through FahAcctRuleDaoImpl.save.
     * beforeDoOperation has already flushed the form into that config and validated it.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("savenew".equals(args.getOperateKey())) {
            // The config is written as it stands in the page cache.
            FahAcctRuleDaoImpl.save(this.getAcctRuleCfg());
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Before savenew it checks the license, flushes the focused purpose and the header into the
     * config, and runs the checks in order. Any failure shows a message and cancels the operation,
     * so afterDoOperation does not persist.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if ("savenew".equals(((FormOperate)args.getSource()).getOperateKey())) {
            // The license check runs first, before any form data is copied.
            LicenseUtil.checkFahLicenseWithTips(getView());

            //将参数赋上
            this.saveDataToModel(this.getPageCache().get(GROUP_SELECTID));
            // Flushing comes before the checks, so the checks see the values currently on screen.
            this.saveHeadToModel();

            //校验是否存在
            if (QueryServiceHelper.exists("fah_acctrule", new QFilter[] {new QFilter("eventrule", "=", this.getModel().getValue("eventrule_id"))
                .and(new QFilter("id", "!=", this.getModel().getValue("id")))})) {
                // Only one accounting rule may exist per event rule. Another fah_acctrule with the
                // same event rule and a different id blocks the save.
                String name = ((DynamicObject)this.getModel().getValue("eventrule")).getString("name");
                this.getView().showTipNotification(String.format(ResManager
                    .loadKDString("“事件规则”：“%1$s”已存在核算规则，请重新选择。", "FahAcctRuleEdit_09", "fi-ai-formplugin"), name));
                args.setCancel(true);
                return;
            }
            //校验编码是否存在
            if (FahMappingUtils.isNumberRepeat("fah_acctrule", (String) this.getModel().getValue("number"), this.getModel().getValue("id")))  {
                // The number check in FahMappingUtils is given this rule's id, so the rule's own
                // record does not count as a repeat.
                this.getView().showTipNotification(ResManager.loadKDString("“编码”已存在，请重新输入。", "FahAccountPurposeEdit_0", "fi-ai-formplugin"));
                args.setCancel(true);
                return ;
            }
            // The rule must contain at least one purpose. A null or empty values array, or a
            // single value where get(0) is null, is treated as none.
            AcctRuleCfg acctRuleCfg = this.getAcctRuleCfg();
            if (acctRuleCfg.getValues() == null
                || acctRuleCfg.getValues().length == 0
                || (acctRuleCfg.getValues().length == 1 && acctRuleCfg.get(0) == null)) {
                this.getView().showTipNotification(ResManager.loadKDString("至少添加一个核算目的。", "FahAccountPurposeEdit_1", "fi-ai-formplugin"));
                args.setCancel(true);
                return;
            }

            // Gathers every missing required field across all purposes into one message, one line
            // per purpose header or row, and cancels once at the end instead of stopping at the
            // first gap.
            StringBuilder msg = new StringBuilder();
            for (AcctPurposeCollection acctGroup : acctRuleCfg.getValues()) {
                String name = acctGroup.getName();
                AcctInfo acctInfo = acctGroup.get(0);
                StringBuilder errorName = new StringBuilder();
                // A purpose header needs a voucher type and a creator, and a null or 0 id counts
                // as missing. A purpose with no header record fails both.
                if (acctInfo == null || acctInfo.getVoucherType() == null || acctInfo.getVoucherType()==0) {
                    errorName.append(",").append(ResManager.loadKDString("凭证类型", "FahAccountPurposeEdit_4", "fi-ai-formplugin"));
                }
                if (acctInfo == null || acctInfo.getCreator() == null || acctInfo.getCreator()==0) {
                    errorName.append(",").append(ResManager.loadKDString("制单人", "FahAccountPurposeEdit_5", "fi-ai-formplugin"));
                }
                // errorName starts with a comma, and substring(1) drops it, so ",A,B" is shown as
                // "A,B".
                if (!StringUtils.isEmpty(errorName)) {
                    msg.append(String.format(ResManager.loadKDString("核算目的“%1$s”下公共信息“%2$s”未填写，请检查。", "FahAccountPurposeEdit_2", "fi-ai-formplugin"), name, errorName.substring(1))).append("\n");
                }
                // A purpose with no AcctInfo at all gets a single message covering every line
                // field.
                if (acctGroup.getValues() == null) {
                    msg.append(String.format(ResManager.loadKDString("核算目的“%1$s”下行信息所有必录字段未填写，请检查。", "FahAccountPurposeEdit_7", "fi-ai-formplugin"), name)).append("\n");
                    continue;
                }
                // Line records are checked one by one, and the header record with seq 0 is
                // skipped.
                for (AcctInfo acctLine : acctGroup.getValues()) {
                    // The seq shown in the message is the 1-based row number, because row i is
                    // stored as seq i + 1.
                    int seq = acctLine.getSeq();
                    if (seq == 0) {
                        continue;
                    }
                    StringBuilder lineMsg = new StringBuilder();
                    // Each line needs a debit or credit direction, a base amount, an account and a
                    // summary; a null or 0 id counts as missing.
                    if (StringUtils.isEmpty(acctLine.getAcctDirection())) {
                        lineMsg.append(",").append(ResManager.loadKDString("借贷方向", "FahAccountPurposeEdit_8", "fi-ai-formplugin"));
                    }
                    if (acctLine.getAmount() == null || acctLine.getAmount()==0) {
                        lineMsg.append(",").append(ResManager.loadKDString("本位币金额", "FahAccountPurposeEdit_9", "fi-ai-formplugin"));
                    }
                    if (acctLine.getAccount() == null || acctLine.getAccount()==0) {
                        lineMsg.append(",").append(ResManager.loadKDString("科目", "FahAccountPurposeEdit_10", "fi-ai-formplugin"));
                    }
                    if (acctLine.getSummary() == null || acctLine.getSummary()==0) {
                        lineMsg.append(",").append(ResManager.loadKDString("摘要", "FahAccountPurposeEdit_13", "fi-ai-formplugin"));
                    }
                    if (!StringUtils.isEmpty(lineMsg)) {
                        msg.append(String.format(ResManager.loadKDString("核算目的“%1$s”下行信息第“%2$s”行必录字段“%3$s”未填写，请检查。", "FahAccountPurposeEdit_3", "fi-ai-formplugin"),
                            name, seq, lineMsg.substring(1))).append("\n");
                    }
                }
            }

            // Any collected message cancels the save and is shown as an error notification.
            if (!StringUtils.isEmpty(msg)) {
                this.getView().showErrorNotification(msg.toString());
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Limits the merge-rule F7 to rules whose group id equals the focused purpose id.
     * GROUP_SELECTID is parsed as a number, so a purpose node is expected to be focused.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        if("groupmergerule".equals(key)) {
            String nodeId =  this.getPageCache().get(GROUP_SELECTID);
            ListShowParameter par = (ListShowParameter)evt.getFormShowParameter();
            par.setFormId("bos_listf7");
            // The extra filter is added to the F7's own custom filters, on top of whatever the
            // list applies.
            evt.getCustomQFilters().add(new QFilter("group.id", "=", Long.valueOf(Long.parseLong(nodeId))));
        }
    }
}
