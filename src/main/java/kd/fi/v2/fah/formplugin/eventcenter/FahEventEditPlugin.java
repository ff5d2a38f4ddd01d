/*
 * Backs a read-only view of one accounting event. When data is bound, the stage and head status
 * decide whether event lines and subledger ("xla") rows exist and whether each is read from
 * temporary tables. Those flags go into the page cache, and the first page of lines is loaded.
 * Clicking a line row, switching tabs, or any automatic first-row selection calls entryRowClick,
 * which rebuilds the shared business-dimension and xla entries for that line. Toolbar items toggle
 * a failed-only view and apply or clear query filters; the filters come back through
 * closedCallBack and also live in the page cache.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.event.BizDataStatusEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventHeadStatusEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventStageEnum;
import kd.fi.v2.fah.dao.engine.event.FahEventDaoImpl;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterGroupCollection;
import kd.fi.v2.fah.task.status.TaskStatusEnum;
import kd.fi.v2.fah.util.EventShowUtils;
import kd.fi.v2.fah.util.XLACommonUtil;
import kd.fi.v2.fah.utils.FilterUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * desc: 事件查看界面
 *
 */
public class FahEventEditPlugin extends AbstractFormPlugin implements RowClickEventListener,TabSelectListener {

    /**
     * Keys of the two line grids. onGetControl uses them to pick which grids to replace, and
     * entryRowClick uses them to pick which id field to read.
     */
    protected static final String EVENTLINEENTRY = "eventlineentry";
    protected static final String ERROREVENTLINEENTRY = "erroreventlineentry";
    protected static final String BUSINESSDATAENTRY = "businessdataentry";

    /**
     * Runs each time the event is bound. The stage/status flags computed here must be cached
     * before any row click, because entryRowClick, itemClick and closedCallBack only read them
     * back from the page cache.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //处理事件单初始化中失败的，对外展示为程序异常
        FahEventHeadStatusEnum fahEventHeadStatusEnum = FahEventHeadStatusEnum.getEventHeadStatusEnum((String) this.getModel().getValue("createstatus"));
        // The linked request task is checked for failure. If it failed, the head is shown as a
        // program exception instead of its stored status. The enum above was read before this
        // overwrite, so the stage decisions below still use the stored status.
        DynamicObject data = QueryServiceHelper.queryOne("fah_request_task", "status", new QFilter[]{
                new QFilter("id", QCP.equals, this.getModel().getValue("requestid"))
        });
        // The task status is stored as text and parsed as an int, so a non-numeric value throws
        // NumberFormatException here.
        if (data != null
                && TaskStatusEnum.getTaskStatusEnumByCode(Integer.parseInt(data.getString("status"))) == TaskStatusEnum.FAILURE) {
            this.getModel().setValue("createstatus", FahEventHeadStatusEnum.PROGRAM_EXCEPTION.getStatus());
        }

        // createstage must map to a known stage, because a switch on a null enum throws
        // NullPointerException.
        FahEventStageEnum fahEventStageEnum = FahEventStageEnum.getEventStageEnum((String) this.getModel().getValue("createstage"));
        // Defaults: lines and xla data both exist, lines come from temporary tables, and xla comes
        // from formal tables. Each stage overrides part of this. For example, CREATING_SL with
        // FAIL gives temp xla and formal lines.
        boolean isExistEventLines = true;
        boolean isQueryLineTemp = true;
        boolean isExistXla = true;
        boolean isQueryXlaTemp = false;
        switch(fahEventStageEnum) {
            // Only the head has been created, so there are no lines and no xla rows to show.
            case CREATING_EVENT_HEAD:
                isExistEventLines = false;
                isExistXla = false;
                break;
            // While lines are being created, they are read from temporary tables only when the
            // head failed. No xla exists yet.
            case CREATING_EVENT_LINE:
                if (fahEventHeadStatusEnum != FahEventHeadStatusEnum.FAIL) {
                    isQueryLineTemp = false;
                }

                isExistXla = false;
                break;
            // At subledger creation the lines are final. Xla rows are read from temporary tables
            // unless the head succeeded.
            case CREATING_SL:
                if (fahEventHeadStatusEnum == FahEventHeadStatusEnum.SUCCESS) {
                    isQueryXlaTemp = false;
                } else {
                    isQueryXlaTemp = true;
                }

                isQueryLineTemp = false;
                break;
            // Any later stage reads both lines and xla from formal tables.
            default:
                isQueryLineTemp = false;
        }

        // This key is written only when xla data exists. entryRowClick treats a missing key as "no
        // xla" and then skips showXlaData entirely.
        if (isExistXla) {
            this.getPageCache().put("isQueryXlaTemp", String.valueOf(isQueryXlaTemp));
        }

        // Cached for the toolbar, query dialog and filter callback, which reload lines with the
        // same temp/formal choice.
        if (isExistEventLines) {
            this.getPageCache().put("isQueryLineTemp", String.valueOf(isQueryLineTemp));
        }

        if (isExistEventLines) {
            // Loads the first page (offset 0, 20 rows) with no filter and without the failed-only
            // restriction. The separate row count drives the pager.
            EventShowUtils.setValueToPageBySplitPage(this.getView(), "eventlineentry", this.getModel(), FahEventDaoImpl.getEventLineData((Long)this.getModel().getValue("id"), isQueryLineTemp, false, (SqlBuilder)null, 0, 20), isQueryLineTemp, 0, FahEventDaoImpl.getDataRowCount((Long)this.getModel().getValue("id"), isQueryLineTemp, false, (SqlBuilder)null), true);
        }

        // Failed lines are listed in their own grid only when subledger creation failed. They are
        // always read from formal tables, first page of 20.
        if (fahEventStageEnum == FahEventStageEnum.CREATING_SL && fahEventHeadStatusEnum == FahEventHeadStatusEnum.FAIL) {
            EventShowUtils.setValueToPageBySplitPage(this.getView(), "erroreventlineentry", this.getModel(), FahEventDaoImpl.getErrorEventLineData((Long)this.getModel().getValue("id"), 0, 20), false, 0, FahEventDaoImpl.getErrorEventLineDataRowCount((Long)this.getModel().getValue("id")), true);
        }

        DynamicObject eventRule = (DynamicObject)this.getModel().getValue("rule");
        // Without an event rule, the method returns here. Labels, rule visibility, first-row
        // selection, the related-event label and the dirty-flag reset are then all skipped.
        if (null == eventRule) {
            return;
        }
        DynamicObject srcBilltype = (DynamicObject) getModel().getValue("src_billtype");
        //设置单据编号
        Label label = (Label) this.getView().getControl("sourcebillnolabelap");
        // sourcebillno must be non-null, because toString is called on it directly.
        label.setText(getModel().getValue("sourcebillno").toString());
        //设置事件规则版本名称
        Label eventruleversion = (Label) this.getView().getControl("eventruleversion");
        eventruleversion.setText(eventRule.getString("name"));

        //设置来源分录
        String sourceEntryNumber = eventRule.getString("sourceentry");
        // If the rule's source entry equals the bill type id, the rule reads the bill header, so
        // the bill type name is shown. Otherwise the entry's display name is looked up in that
        // bill type's metadata. Nothing is set when either the metadata or the property is
        // missing.
        if (sourceEntryNumber != null) {
            if(sourceEntryNumber.equals(srcBilltype.getString("id"))) {
                this.getModel().setValue("src_billentry", srcBilltype.getString("name"));
            } else {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(srcBilltype.getString("id"));
                if (mainEntityType != null) {
                    IDataEntityProperty entry = mainEntityType.findProperty(sourceEntryNumber);
                    if (entry != null) {
                        this.getModel().setValue("src_billentry", entry.getDisplayName());
                    }
                }
            }
        }

        //设置核算规则
        boolean needAcct = (boolean) this.getModel().getValue("needacct");
        // Looks for the accounting rule attached to this event rule. Its id is stored in
        // acctruleid for the "acctrule" label click.
        DynamicObject acctRule = QueryServiceHelper.queryOne("fah_acctrule", "name,id", new QFilter[]{
                new QFilter("eventrule", QCP.equals, eventRule.getLong("id"))
        });
        boolean isShowBaseAcctRule = true;
        if (acctRule != null) {
            Label acctRuleLabel = (Label) this.getView().getControl("acctrule");
            acctRuleLabel.setText(acctRule.getString("name"));
            this.getModel().setValue("acctruleid", acctRule.getLong("id"));
            isShowBaseAcctRule = false;
        }
        // Exactly one rule panel is visible when accounting is needed: the clickable one when a
        // rule was found, and the plain one otherwise. Neither is visible when accounting is not
        // needed.
        if (needAcct) {
            //未找到核算规则，显示普通的下拉核算规则
            this.getView().setVisible(isShowBaseAcctRule, new String[]{"baseacctrule"});
            //找到核算规则，显示查看的下拉核算规则
            this.getView().setVisible(!isShowBaseAcctRule, new String[]{"acctruleflex"});
        } else {
            this.getView().setVisible(false, new String[]{"acctruleflex", "baseacctrule"});
        }

        //子账失败时切到错误事件分录页签，否则选中首行事件分录
        if (fahEventStageEnum == FahEventStageEnum.CREATING_SL && fahEventHeadStatusEnum == FahEventHeadStatusEnum.FAIL) {
            // For a failed subledger stage, the error-line tab is brought forward.
            Tab tab = (Tab) this.getControl("tabap");
            tab.activeTab("taberroreventline");
        } else {
            EntryGrid entryGrid = (EntryGrid) this.getControl("eventlineentry");
            // Loads business data and xla rows for row 0 and highlights that row. The
            // failure-reason column is hidden in this branch.
            this.entryRowClick(new RowClickEvent(entryGrid, 0));
            entryGrid.selectRows(0);
            this.getView().setVisible(false, new String[]{"xlafailurereason"});
        }

        Object relateId = getModel().getValue("relateid");
        // The related event's bill number is shown as a clickable label. The label stays empty
        // when that event no longer exists.
        if (relateId != null) {
            DynamicObject relateEvent = QueryServiceHelper.queryOne("fah_event", "billno", new QFilter[]{
                    new QFilter("id", QCP.equals, relateId)
            });
            if (relateEvent != null) {
                Label relateBillNo = (Label) this.getControl("relatebillno");
                relateBillNo.setText(relateEvent.getString("billno"));
            }
        }

        // When shown inside a container, both operations are hidden. bar_close in itemClick also
        // depends on this same parameter.
        if (this.getView().getFormShowParameter().getCustomParam("isInContainer") != null) {
            this.getView().setVisible(false, new String[]{"genbizdimgrp", "viewsubledger"});
        }

        // Clears the dirty flag raised by the setValue calls above, because those values only
        // display stored data.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void initialize() {
        // Registers both grid keys as custom controls. onGetControl then supplies
        // EventLineEntryGrid instances for them, and the form is forced into view status.
        super.initialize();
        this.getView().addCustomControls(new String[]{"eventlineentry"});
        this.getView().addCustomControls(new String[]{"erroreventlineentry"});
        this.getView().setStatus(OperationStatus.VIEW);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both grids report row clicks to entryRowClick. Items on both toolbars go to itemClick,
        // the four labels go to click, and the tab container goes to tabSelected.
        final EntryGrid eventLineEntry = (EntryGrid) this.getControl("eventlineentry");
        eventLineEntry.addRowClickListener(this);

        EntryGrid erroreEventLineEntry = (EntryGrid) this.getControl("erroreventlineentry");
        erroreEventLineEntry.addRowClickListener(this);

        Toolbar mbar = (Toolbar) this.getView().getControl("advcontoolbarap");
        Toolbar tbmain = (Toolbar) this.getView().getControl("tbmain");

        mbar.addItemClickListener(this);
        tbmain.addItemClickListener(this);

        this.addClickListeners(new String[]{"sourcebillnolabelap", "eventruleversion", "acctrule", "relatebillno"});

        Tab tab = (Tab) this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // One shared BillShowParameter, opening in a new main tab, serves every label except
        // relatebillno, which builds its own.
        super.click(evt);
        IDataModel dataModel = this.getModel();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        switch (((Control) evt.getSource()).getKey()) {
            //来源单据标签
            case "sourcebillnolabelap":
                // The source bill type id is used as the form id, and src_billid as the primary
                // key of the bill to open.
                DynamicObject srcBillType = (DynamicObject) dataModel.getValue("src_billtype");
                showParameter.setFormId(srcBillType.getString("id"));
                showParameter.setPkId(dataModel.getValue("src_billid"));
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
                break;
            case "relatebillno":
                // Opens the related event by relateid in a new main tab. No view status or rights
                // flag is set here.
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId("fah_event");
                bill.setPkId(this.getModel().getValue("relateid"));
                bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(bill);
                break;
            case "eventruleversion":
                // Before opening the event rule, the current user's permission on the rule entity
                // is checked with a fixed permission item. On failure, a localized notification is
                // shown and nothing opens.
                if (!PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), null, null, "fah_evt_gen_rule", "47150e89000000ac")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“事件规则”的“查询”权限，请联系管理员。",
                            "FahEventEditPlugin_11", "fi-ai-formplugin"));
                    break;
                }
                showParameter.setFormId("fah_evt_gen_rule");
                // rule_id is the id of the "rule" reference that afterBindData read.
                showParameter.setPkId(dataModel.getValue("rule_id"));
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
                break;
            case "acctrule":
                // Same permission check as above, but against the accounting rule entity.
                if (!PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), null, null, "fah_acctrule", "47150e89000000ac")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“核算规则”的“查询”权限，请联系管理员。",
                            "FahEventEditPlugin_12", "fi-ai-formplugin"));
                    break;
                }
                showParameter.setFormId("fah_acctrule");
                // acctruleid is set only in afterBindData, and only when an accounting rule was
                // found.
                showParameter.setPkId(dataModel.getValue("acctruleid"));
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The page size, temp flag and cached filter are read for every item. Only the two view
        // toggles use them.
        int pageRows = this.getModel().getEntryPageInfo("eventlineentry").getPageSize();
        IDataModel dataModel = this.getModel();

        boolean isTemp = Boolean.parseBoolean(this.getPageCache().get("isQueryLineTemp"));
        SimpleQFilterGroupCollection qFilters = JSON.parseObject(this.getPageCache().get("qFilters"), SimpleQFilterGroupCollection.class);
        SqlBuilder querySql = FilterUtils.getSqlBuilder(qFilters);
        // Switches to failed lines only. The buttons are swapped, page one is reloaded with the
        // current filter, and a flag is stored. Other code tests only whether that flag is
        // present, not its value.
        if ("viewfaildata".equals(evt.getItemKey())) {
            this.getView().setVisible(true, new String[]{"viewalldata"});
            this.getView().setVisible(false, new String[]{"viewfaildata"});

            EventShowUtils.setValueToPageBySplitPage(this.getView(), "eventlineentry", dataModel, FahEventDaoImpl.getEventLineData((Long)this.getModel().getValue("id"), isTemp, true, querySql, 0, pageRows), isTemp, 0, FahEventDaoImpl.getDataRowCount((Long)dataModel.getValue("id"), isTemp, true, querySql), true);
            this.getView().getPageCache().put("isOnlyShowFailData", "true");
            this.updateShow();
            return;
        }
        // Reverses the failed-only view: the buttons swap back, all lines reload with the current
        // filter, and the flag is removed.
        if ("viewalldata".equals(evt.getItemKey())) {
            this.getView().setVisible(false, new String[]{"viewalldata"});
            this.getView().setVisible(true, new String[]{"viewfaildata"});

            EventShowUtils.setValueToPageBySplitPage(this.getView(), "eventlineentry", dataModel, FahEventDaoImpl.getEventLineData((Long)this.getModel().getValue("id"), isTemp, false, querySql, 0, pageRows), isTemp, 0, FahEventDaoImpl.getDataRowCount((Long)dataModel.getValue("id"), isTemp, false, querySql), true);
            this.getView().getPageCache().remove("isOnlyShowFailData");
            this.updateShow();
            return;
        }
        // Opens the generation result page for this event's request id.
        if ("bar_viewlog".equals(evt.getItemKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("fah_gen_result");
            showParameter.setCustomParam("requestId", this.getModel().getValue("requestid"));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
            return;
        }
        // Opens the query dialog as a modal. It receives the temp flag, the last raw query value
        // so earlier input can be restored, and the rule id. Its close action id "fah_eventquery"
        // is matched in closedCallBack.
        if ("btnquery".equals(evt.getItemKey())) {
            FormShowParameter searchForm = new FormShowParameter();
            searchForm.setCustomParam("isQueryLineTemp", this.getPageCache().get("isQueryLineTemp"));
            searchForm.setCustomParam("queryValue", this.getPageCache().get("queryValue"));
            searchForm.setCustomParam("eventruleid", this.getModel().getValue("rule_id"));
            searchForm.setFormId("fah_eventquery");
            searchForm.getOpenStyle().setShowType(ShowType.Modal);
            searchForm.setStatus(OperationStatus.EDIT);
            searchForm.setCloseCallBack(new CloseCallBack(this, "fah_eventquery"));
            this.getView().showForm(searchForm);
        } else if ("btnclearquery".equals(evt.getItemKey())) {
            if (!StringUtils.isEmpty(this.getPageCache().get("qFilters"))) {
                boolean isOnlyShowFailData = !StringUtils.isEmpty(this.getPageCache().get("isOnlyShowFailData"));

                EventShowUtils.setValueToPageBySplitPage(this.getView(), "eventlineentry", this.getModel(), FahEventDaoImpl.getEventLineData((Long)this.getModel().getValue("id"), Boolean.parseBoolean(this.getPageCache().get("isQueryLineTemp")), isOnlyShowFailData, (SqlBuilder)null, 0, 20), false, 0, FahEventDaoImpl.getDataRowCount((Long)this.getModel().getValue("id"), false, isOnlyShowFailData, (SqlBuilder)null), true);
                this.updateShow();
            }

            this.getPageCache().remove("qFilters");
            this.getPageCache().remove("queryValue");
        } else if ("bar_close".equals(evt.getItemKey()) && this.getView().getFormShowParameter().getCustomParam("isInContainer") != null) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId("fah_event");
            list.setLinkQueryPkIdCollection(JSON.parseObject((String)formShowParameter.getCustomParam("linkids"), LinkQueryPkIdCollection.class));
            list.getOpenStyle().setShowType(ShowType.InCurrentForm);
            list.setCustomParam("isInContainer", true);
            this.getView().showForm(list);
        }
    }

    /**
     * Applies the filters chosen in the query dialog and reloads page one of the lines when they
     * changed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object value = evt.getReturnData();
        // An empty return value leaves filters and grid untouched.
        if (StringUtils.isEmpty(value)) {
            return;
        }
        if ("fah_eventquery".equals(evt.getActionId())) {
            // The return data is a Base64-serialized map whose "qFilters" entry holds the filter
            // groups. The raw string is cached so the dialog can be refilled next time.
            HashMap<String, Object> queryValues = (HashMap<String, Object>) SerializationUtils.deSerializeFromBase64(value.toString());
            this.getPageCache().put("queryValue", value.toString());
            SimpleQFilterGroupCollection qFilters = (SimpleQFilterGroupCollection) queryValues.get("qFilters");
            String hisQueryFilter = this.getPageCache().get("qFilters");

            // Filters are compared by their JSON form. Reapplying the same filter does not
            // requery.
            if (!Objects.equals(hisQueryFilter, JSON.toJSONString(qFilters))) {
                SqlBuilder querySql = FilterUtils.getSqlBuilder(qFilters);
                boolean isOnlyShowFailData = !StringUtils.isEmpty(this.getPageCache().get("isOnlyShowFailData"));

                DataSet dataSet;
                // Any failure while building or running the filtered query is reported as a
                // localized business error. The new filter is cached only after this succeeds, so
                // a bad filter does not replace the previous one.
                try {
                    dataSet = FahEventDaoImpl.getEventLineData((Long)this.getModel().getValue("id"), Boolean.parseBoolean(this.getPageCache().get("isQueryLineTemp")), isOnlyShowFailData, querySql, 0, 20);
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("查询条件有误，请检查。",
                            "FahEventEditPlugin_10", "fi-ai-formplugin"));
                }

                this.getPageCache().put("qFilters", JSON.toJSONString(qFilters));

                // Shows the filtered page. The failed-only state from the page cache is kept.
                EventShowUtils.setValueToPageBySplitPage(this.getView(), "eventlineentry", this.getModel(), dataSet, false, 0, FahEventDaoImpl.getDataRowCount((Long)this.getModel().getValue("id"), false, isOnlyShowFailData, querySql), true);
                this.updateShow();
            }
        }

    }

    /**
     * Re-syncs the detail entries after the line grid is reloaded. When rows exist, row 0 is
     * selected and loaded; when none remain, the business-data entry is cleared.
     */
    private void updateShow() {
        IDataModel dataModel = this.getModel();
        if (dataModel.getEntryRowCount("eventlineentry") != 0) {
            this.entryRowClick(new RowClickEvent(this.getControl("eventlineentry"), 0));
            ((EntryGrid)this.getControl("eventlineentry")).selectRows(0);
        } else {
            dataModel.deleteEntryData("businessdataentry");
        }

    }

    /**
     * After an operation, only viewsubledger does something visible here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        if ("eventgenlines".equals(args.getOperateKey())) {
        } else if ("viewsubledger".equals(args.getOperateKey())) {
            Object id = this.getModel().getValue("id");
            FahEventStageEnum fahEventStageEnum = FahEventStageEnum.getEventStageEnum((String) this.getModel().getValue("createstage"));
            FahEventHeadStatusEnum fahEventHeadStatusEnum = FahEventHeadStatusEnum.getEventHeadStatusEnum((String) this.getModel().getValue("createstatus"));
            // Formal subledger data is shown only for a successful head at the CREATING_GL or
            // CREATING_SL stage. For example, CREATING_SL with FAIL gives isFormal false, and the
            // temporary subledger is shown.
            boolean isFormal = (FahEventStageEnum.CREATING_GL == fahEventStageEnum && FahEventHeadStatusEnum.SUCCESS == fahEventHeadStatusEnum)
                    || (FahEventStageEnum.CREATING_SL == fahEventStageEnum && FahEventHeadStatusEnum.SUCCESS == fahEventHeadStatusEnum);
            XLACommonUtil.viewSubLedger(this.getView(), Collections.singletonList(id), isFormal);
        } else if ("genbizdimgrp".equals(args.getOperateKey())) {
        }

    }

    /**
     * Swaps both line grids for EventLineEntryGrid with split paging. The columns are copied from
     * the original grid, which is taken from the event or found by searching the control tree.
     */
    @Override
    public void onGetControl(OnGetControlArgs e){
        super.onGetControl(e);
        // 替换为自定义的事件分录表格
        if (EVENTLINEENTRY.equals(e.getKey()) || ERROREVENTLINEENTRY.equals(e.getKey())){
            String entry = e.getKey();
            EventLineEntryGrid entryGrid = new EventLineEntryGrid();
            entryGrid.setView(getView());
            entryGrid.setRuleCount(6);
            entryGrid.setKey(entry);
            entryGrid.setEntryKey(entry);
            entryGrid.setSplitPage(true);
            Control oldGrid = e.getControl();
            if(oldGrid == null){
                oldGrid = this.findControl(entry);
            }

            // Columns are copied only when the original is an EntryGrid. Otherwise the replacement
            // starts with no items.
            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
            }
            e.setControl(entryGrid);
            // This plugin is also added as a row-click listener on the replacement grid.
            entryGrid.addRowClickListener(this);
        }
    }

    /**
     * 递归方式查找指定控件
     */
    private Control findControl(String key) {
        // Starts a depth-first search from the form root. The first control with the key wins, in
        // item order, and null means no control has that key.
        FormRoot root = (FormRoot)this.getView().getRootControl();
        return this.findControl(key, root.getItems());
    }

    /**
     * Each item is checked before its children, so a matching container is returned in preference
     * to anything inside it.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (kd.bos.dataentity.utils.StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }

            if (ctl instanceof Container) {
                Control subCtl = this.findControl(key, ((Container)ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }

        return null;
    }

    /**
     * Loads the details for one clicked row of either grid. The line id is read from that grid's
     * own id field.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        String key = ((EntryGrid)evt.getSource()).getKey();
        // For any other grid key, the id stays 0. showBizData and showXlaData then only clear
        // their entries.
        Long id = (long)0;
        if (EVENTLINEENTRY.equals(key)) {
            id = (Long)this.getModel().getValue("eventlineid", evt.getRow());
        } else if (ERROREVENTLINEENTRY.equals(key)) {
            id = (Long)this.getModel().getValue("erroreventlineid", evt.getRow());
        }

        // A missing cache key means the stage has no xla data. The string value picks temp or
        // formal tables.
        String isQueryXlaTemp = this.getPageCache().get("isQueryXlaTemp");
        if (!StringUtils.isEmpty(isQueryXlaTemp)) {
            this.showXlaData(id, Boolean.parseBoolean(isQueryXlaTemp));
        }

        this.showBizData(id);
        // Clears the dirty flag raised by filling the detail entries.
        this.getModel().setDataChanged(false);
    }

    /**
     * Composite lookup key (data type code, value id, source entity number) that matches fetched
     * display values to business rows. equals and hashCode use all three fields. A lookup key must
     * therefore carry the same third field used when storing: "" for text, date and decimal,
     * "bos_assistantdata_detail" for assistant data, and the entity number for base data.
     */
    private static class BizDataShowKey {
        byte dataType;
        Long id;
        String basePropNumber;

        public BizDataShowKey(byte dataType, String basePropNumber) {
            this.dataType = dataType;
            this.basePropNumber = basePropNumber;
        }

        public BizDataShowKey(byte dataType, Long id, String basePropNumber) {
            this.dataType = dataType;
            this.id = id;
            this.basePropNumber = basePropNumber;
        }

        /**
         * Leaves dataType at 0 and basePropNumber null. Callers set both before looking up.
         */
        public BizDataShowKey(Long id) {
            this.id = id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setDataType(byte dataType) {
            this.dataType = dataType;
        }

        public void setBasePropNumber(String basePropNumber) {
            this.basePropNumber = basePropNumber;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                FahEventEditPlugin.BizDataShowKey that = (FahEventEditPlugin.BizDataShowKey)o;
                return this.dataType == that.dataType && Objects.equals(this.id, that.id) && Objects.equals(this.basePropNumber, that.basePropNumber);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // The byte is boxed into a Byte, so a key's hash depends on all three fields, just as
            // equals does.
            return Objects.hash(new Object[]{this.dataType, this.id, this.basePropNumber});
        }
    }

    /**
     * Rebuilds the business-dimension entry for one line in five passes. First, one row per
     * dimension is created. Then the value ids are attached, the ids are grouped by type, display
     * values are fetched in batches, and each row's value text is written.
     */
    private void showBizData(Long id) {
        // The entry is always cleared first, so a null or 0 id leaves it empty.
        this.getModel().deleteEntryData("businessdataentry");
        if (id != null && id != 0L) {
            IDataModel dataModel = this.getModel();
            // The header's business-data status decides whether the DAO reads the failure tables.
            boolean isfailure = BizDataStatusEnum.FAIL.getCode().equals(dataModel.getValue("bizdatastatus"));

            int i = 0;
            // Row i of the dimension result becomes entry row i. The value source falls back to
            // the assistant type when none is set.
            try (DataSet rows = FahEventDaoImpl.getBizDimension(id, isfailure)) {
                for (Row row : rows) {
                    this.getModel().createNewEntryRow("businessdataentry");
                    this.getModel().setValue("assist", row.getLong("fBizDimTypeId"), i);
                    this.getModel().setValue("datatype", row.getString("fdatatype"), i);
                    this.getModel().setValue("diminnerid", row.getString("fdiminnerid"), i);
                    this.getModel().setValue("valuesource", row.getString("fvaluesource") != null ? row.getString("fvaluesource") : row.getString("fassistanttype"), i);
                    ++i;
                }
            }

            // Builds one aliased column per dimension, assuming dimension k pairs with fIDValuek.
            // For example, i = 2 gives "dimgrpvalues.fIDValue1 fIDValue1,dimgrpvalues.fIDValue2
            // fIDValue2".
            if (i > 0) {
                StringBuilder idValueSql = new StringBuilder();

                for(int j = 1; j <= i; ++j) {
                    idValueSql.append("dimgrpvalues.fIDValue").append(j).append(" ").append("fIDValue").append(j).append(",");
                }

                // Drops the trailing comma. The string cannot be empty because i > 0.
                idValueSql.deleteCharAt(idValueSql.length() - 1);
                try (DataSet bizDatas = FahEventDaoImpl.getBizData(id, isfailure, idValueSql.toString())) {
                    // Only the first returned row is used. When there is none, the value ids stay
                    // unset.
                    if (bizDatas.hasNext()) {
                        Row row = bizDatas.next();

                        for(int k = 0; k < i; ++k) {
                            this.getModel().setValue("valueid", row.getLong("fIDValue" + (k + 1)), k);
                        }

                        if (isfailure) {
                            String fmsg = row.getString("fmsg");
                            if (!StringUtils.isEmpty(fmsg)) {
                                // fmsg is a JSON map from dimension master id to error text. With
                                // a message, a row gets status "3" and that reason; without one,
                                // it gets "2". Nothing is marked when fmsg is empty.
                                Map<Long, String> errorMsgMap = JSON.parseObject(fmsg, new TypeReference<Map<Long, String>>() {});

                                for(int jx = 0; jx < dataModel.getEntryRowCount("businessdataentry"); ++jx) {
                                    Long masterId = (Long)this.getModel().getValue("diminnerid", jx);
                                    if (errorMsgMap.get(masterId) != null) {
                                        dataModel.setValue("bizstatus", "3", jx);
                                        dataModel.setValue("bizfailurereason", errorMsgMap.get(masterId), jx);
                                    } else {
                                        dataModel.setValue("bizstatus", "2", jx);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Set<Long> txtIdSet = new HashSet<>(1);
            Set<Long> dtIdSet = new HashSet<>(1);
            Set<Long> amtIdSet = new HashSet<>(1);
            Set<Long> assistIdSet = new HashSet<>(1);
            Map<String, Set<Long>> baseIdMap = new HashMap<>(16);
            // Groups the value ids by the entry's data type so each kind is fetched once. Unknown
            // types are skipped, and Bool needs no lookup because it is decoded directly from the
            // id.
            for (DynamicObject row : this.getModel().getEntryEntity("businessdataentry")) {
                DataValueTypeEnum assistActType = DataValueTypeEnum.getEnumByAsstActType(row.getString("datatype"));
                if (assistActType == null) {
                    continue;
                }

                switch(assistActType) {
                    case BaseProp:
                        // Base-data ids are grouped by value source, which serves as the entity to
                        // query below.
                        baseIdMap.computeIfAbsent(row.getString("valuesource"), (v) -> {
                            return new HashSet<>();
                        }).add(row.getLong("valueid"));
                        break;
                    case AssistProp:
                        assistIdSet.add(row.getLong("valueid"));
                        break;
                    case String:
                        txtIdSet.add(row.getLong("valueid"));
                        break;
                    case Decimal:
                        amtIdSet.add(row.getLong("valueid"));
                        break;
                    case Date:
                        dtIdSet.add(row.getLong("valueid"));
                        break;
                    default:
                        break;
                }
            }

            Map<FahEventEditPlugin.BizDataShowKey, Object> showMap = new HashMap<>(16);
            if (!txtIdSet.isEmpty()) {
                // Text, date and amount values are fetched by id from their own value tables. Each
                // is stored under its type code with "".
                try (DataSet txtRows = FahEventDaoImpl.getTxtValue(txtIdSet)) {
                    for (Row row : txtRows) {
                        FahEventEditPlugin.BizDataShowKey bizDataShowKey = new FahEventEditPlugin.BizDataShowKey(DataValueTypeEnum.String.getCode(), row.getLong("fid"), "");
                        showMap.put(bizDataShowKey, row.get("fDimValue"));
                    }
                }
            }

            if (!dtIdSet.isEmpty()) {
                try (DataSet dtRows = FahEventDaoImpl.getDtValue(dtIdSet)) {
                    for (Row row : dtRows) {
                        FahEventEditPlugin.BizDataShowKey bizDataShowKey = new FahEventEditPlugin.BizDataShowKey(DataValueTypeEnum.Date.getCode(), row.getLong("fid"), "");
                        showMap.put(bizDataShowKey, row.get("fDimValue"));
                    }
                }
            }

            if (!amtIdSet.isEmpty()) {
                try (DataSet amtRows = FahEventDaoImpl.getAmtValue(amtIdSet)) {
                    for (Row row : amtRows) {
                        FahEventEditPlugin.BizDataShowKey bizDataShowKey = new FahEventEditPlugin.BizDataShowKey(DataValueTypeEnum.Decimal.getCode(), row.getLong("fid"), "");
                        showMap.put(bizDataShowKey, row.get("fDimValue"));
                    }
                }
            }

            if (!assistIdSet.isEmpty()) {
                // Assistant-data names are fetched in one query and keyed with the assistant
                // detail entity number.
                DynamicObjectCollection assistRows = QueryServiceHelper.query("bos_assistantdata_detail", "id,name", new QFilter[]{new QFilter("id", "in", assistIdSet)});
                for (DynamicObject row : assistRows) {
                    FahEventEditPlugin.BizDataShowKey bizDataShowKey = new FahEventEditPlugin.BizDataShowKey(DataValueTypeEnum.AssistProp.getCode(), row.getLong("id"), "bos_assistantdata_detail");
                    showMap.put(bizDataShowKey, row.getString("name"));
                }
            }

            if (!baseIdMap.isEmpty()) {
                for (Map.Entry<String, Set<Long>> entry : baseIdMap.entrySet()) {
                    // One query per base entity, keyed by that entity's number. This key must
                    // equal the valuesource.number read during the lookup below.
                    DynamicObjectCollection baseRows = QueryServiceHelper.query(entry.getKey(), "id,name", new QFilter[]{new QFilter("id", "in", entry.getValue())});
                    String basePropNumber = entry.getKey();
                    for (DynamicObject base : baseRows) {
                        FahEventEditPlugin.BizDataShowKey bizDataShowKey = new FahEventEditPlugin.BizDataShowKey(DataValueTypeEnum.BaseProp.getCode(), base.getLong("id"), basePropNumber);
                        showMap.put(bizDataShowKey, base.getString("name"));
                    }
                }
            }

            for(int jx = 0; jx < dataModel.getEntryRowCount("businessdataentry"); ++jx) {
                // The display type comes from the referenced dimension type ("assist"), not from
                // the entry's own datatype field.
                DynamicObject assist = (DynamicObject)dataModel.getValue("assist", jx);
                DataValueTypeEnum dataType = DataValueTypeEnum.getEnumByAsstActType(assist.getString("datatype"));
                if (dataType == DataValueTypeEnum.Bool) {
                    // A Bool id of 1 shows as yes and -1 as no. Any other id leaves the value
                    // empty.
                    if ((Long)dataModel.getValue("valueid", jx) == 1L) {
                        this.getModel().setValue("value",  ResManager.loadKDString("是",
                                        "FahEventEditPlugin_0", "fi-ai-common"), jx);
                    } else if ((Long)dataModel.getValue("valueid", jx) == -1L) {
                        this.getModel().setValue("value",  ResManager.loadKDString("否",
                                        "FahEventEditPlugin_1", "fi-ai-common"), jx);
                    }
                } else {
                    Long asstId = (Long)dataModel.getValue("valueid", jx);
                    Object value = null;
                    FahEventEditPlugin.BizDataShowKey key = new FahEventEditPlugin.BizDataShowKey(asstId);
                    // A type the enum does not recognise leaves the row's value unset.
                    if (dataType != null) {
                        switch(dataType) {
                            case BaseProp:
                                key.setDataType(DataValueTypeEnum.BaseProp.getCode());
                                key.setBasePropNumber(assist.getString("valuesource.number"));
                                value = showMap.get(key);
                                break;
                            case AssistProp:
                                key.setDataType(DataValueTypeEnum.AssistProp.getCode());
                                key.setBasePropNumber("bos_assistantdata_detail");
                                value = showMap.get(key);
                                break;
                            case String:
                                key.setDataType(DataValueTypeEnum.String.getCode());
                                key.setBasePropNumber("");
                                value = showMap.get(key);
                                break;
                            case Decimal:
                                key.setDataType(DataValueTypeEnum.Decimal.getCode());
                                key.setBasePropNumber("");
                                value = showMap.get(key);
                                if (value != null) {
                                    // The amount is rounded to the dimension's precision with
                                    // HALF_UP. For example, 12.345 at precision 2 becomes 12.35.
                                    value =  new BigDecimal(String.valueOf(value)).setScale(assist.getInt("percision"), RoundingMode.HALF_UP);
                                }
                                break;
                            case Date:
                                key.setDataType(DataValueTypeEnum.Date.getCode());
                                key.setBasePropNumber("");
                                value = showMap.get(key);
                                // A missing date skips the setValue below, unlike the other types,
                                // which write null.
                                if (value == null) {
                                    continue;
                                }

                                String dateformat = assist.getString("dateformat");
                                SimpleDateFormat sdf;
                                // Format "1" shows the full day; any other value drops the day and
                                // shows year and month only.
                                if ("1".equals(dateformat)) {
                                    sdf = new SimpleDateFormat("yyyy-MM-dd");
                                } else {
                                    sdf = new SimpleDateFormat("yyyy-MM");
                                }

                                value = sdf.format(value);
                                break;
                            default:
                                break;
                        }

                        this.getModel().setValue("value", value, jx);
                    }
                }
            }

        }
    }

    /**
     * Rebuilds the xla entry for one event line. The rows come from temp or formal tables,
     * filtered by the header id and the line id.
     */
    private void showXlaData(Long id, boolean isQueryXlaTemp) {
        this.getModel().deleteEntryData("xlaentry");

        // The entry stays empty for a null or 0 line id.
        if (id != null && id != 0L) {
            IDataModel dataModel = this.getModel();
            String measurement = ResManager.loadKDString("计量单位：", "FahEventEditPlugin_03",
                    "fi-ai-formplugin");
            String quantity = ResManager.loadKDString("数量：", "FahEventEditPlugin_04",
                    "fi-ai-formplugin");
            String unitprice = ResManager.loadKDString("单价：", "FahEventEditPlugin_05",
                    "fi-ai-formplugin");
            String expiredateString = ResManager.loadKDString("到期日：", "FahEventEditPlugin_06",
                    "fi-ai-formplugin");
            String biznumber = ResManager.loadKDString("业务编号：", "FahEventEditPlugin_07",
                    "fi-ai-formplugin");

            // Unit names are resolved through measurementMap, seeded from the page cache when
            // present. A unit repeated within this call is queried only once.
            String measurementMapCache = this.getPageCache().get("measurementMap");
            Map<Long, String> measurementMap;
            if (StringUtils.isEmpty(measurementMapCache)) {
                measurementMap = new HashMap<>();
            } else {
                measurementMap = (Map) SerializationUtils.deSerializeFromBase64(measurementMapCache);
            }

            int i = 0;
            try (DataSet datas = FahEventDaoImpl.getXlaData(isQueryXlaTemp, (Long)this.getModel().getValue("id"), id)) {
                while(datas.hasNext()) {
                    Row data = datas.next();
                    dataModel.createNewEntryRow("xlaentry");
                    dataModel.setValue("acctpurpose", data.getLong("acctpurpose"), i);
                    dataModel.setValue("acctorg", data.getLong("org"), i);
                    dataModel.setValue("booktype", data.getLong("booktype"), i);
                    dataModel.setValue("description", data.getString("edescription"), i);
                    dataModel.setValue("entry_account", data.getLong("account"), i);
                    dataModel.setValue("assgrp", data.getLong("assgrp"), i);
                    BigDecimal oridebit = data.getBigDecimal("oridebit");
                    BigDecimal oricredit = data.getBigDecimal("oricredit");
                    BigDecimal entry_amount = null;
                    // The amount is debit plus credit when both are present, otherwise whichever
                    // is non-null, and null when both are missing. For example, debit 100 with no
                    // credit gives 100.
                    if (oridebit != null && oricredit != null) {
                        entry_amount = oricredit.add(oridebit);
                    } else if (oridebit == null && oricredit != null) {
                        entry_amount = oricredit;
                    } else if (oridebit != null) {
                        entry_amount = oridebit;
                    }

                    dataModel.setValue("entry_amount", entry_amount, i);
                    dataModel.setValue("dr_local", data.getBigDecimal("debitlocal"), i);
                    dataModel.setValue("cr_local", data.getBigDecimal("creditlocal"), i);
                    dataModel.setValue("mainassgrp", data.getLong("maincf_assgrp"), i);
                    dataModel.setValue("maintableitem", data.getLong("maincf_item"), i);
                    dataModel.setValue("additionalinformatioitem", data.getLong("supcf_itemid"), i);
                    StringBuilder value = new StringBuilder();
                    Long measureunitid = data.getLong("measureunit");
                    BigDecimal quantityValue = data.getBigDecimal("quantity");
                    BigDecimal priceValue = data.getBigDecimal("price");
                    // Unit id 0 means no unit and shows "-". Otherwise the name comes from the map
                    // or from a single-row query.
                    if (measureunitid != 0L) {
                        String measureunitName = measurementMap.get(measureunitid);
                        if (measureunitName == null) {
                            DynamicObject measurementValue = QueryServiceHelper.queryOne("bd_measureunits", "name", new QFilter[]{
                                    new QFilter("id", QCP.equals, measureunitid)
                            });
                            if (measurementValue != null) {
                                measureunitName = measurementValue.getString("name");
                                measurementMap.put(measureunitid, measureunitName);
                            }
                        }

                        value.append(measurement).append(measureunitName);
                    } else {
                        value.append(measurement).append("-");
                    }

                    value.append("； ");
                    // A null or zero quantity or price shows "-". The three parts are joined as
                    // "unit； quantity； price".
                    if (quantityValue != null && quantityValue.compareTo(new BigDecimal(0)) != 0) {
                        value.append(quantity).append(quantityValue);
                    } else {
                        value.append(quantity).append("-");
                    }

                    value.append("； ");
                    if (priceValue != null && priceValue.compareTo(new BigDecimal(0)) != 0) {
                        value.append(unitprice).append(priceValue);
                    } else {
                        value.append(unitprice).append("-");
                    }

                    dataModel.setValue("entry_quantity", value, i);
                    Date expiredate = data.getDate("expiredate");
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String businessnum = data.getString("businessnum");
                    // Written only when an expiry date or business number exists. The missing half
                    // shows "-".
                    if (!StringUtils.isEmpty(expiredate) || !StringUtils.isEmpty(businessnum)) {
                        dataModel.setValue("transactionaccoun", expiredateString + (StringUtils.isEmpty(expiredate) ? "-" : dateFormat.format(expiredate)) + "； " + biznumber + (StringUtils.isEmpty(businessnum) ? "-" : businessnum), i);
                    }

                    dataModel.setValue("transactioncurrency", data.getLong("currency"), i);
                    dataModel.setValue("exchangerate", data.getBigDecimal("localrate"), i);
                    dataModel.setValue("aclocalcurrency", data.getLong("localcurrency"), i);
                    dataModel.setValue("referenceinformation", data.getString("description"), i);
                    dataModel.setValue("documentmaker", data.getLong("creator"), i);
                    dataModel.setValue("attachment", data.getInteger("attachment"), i);
                    dataModel.setValue("vouchertype", data.getLong("vouchertype"), i);
                    // Only temporary rows carry error flags, and null flags count as false.
                    // genstatus is "0" when neither the head nor the line errored, else "1". The
                    // reason joins both messages with ";" when both failed.
                    if (isQueryXlaTemp) {
                        Boolean headiserror = data.getBoolean("headiserror") != null ? data.getBoolean("headiserror") : false;
                        Boolean lineiserror = data.getBoolean("lineiserror") != null ? data.getBoolean("lineiserror") : false;
                        dataModel.setValue("genstatus", !headiserror && !lineiserror ? "0" : "1", i);
                        if (headiserror && lineiserror) {
                            dataModel.setValue("xlafailurereason", data.getString("headerrormessage") + ";" + data.getString("lineerrormessage"), i);
                        } else if (headiserror) {
                            dataModel.setValue("xlafailurereason", data.getString("headerrormessage"), i);
                        } else if (lineiserror) {
                            dataModel.setValue("xlafailurereason", data.getString("lineerrormessage"), i);
                        }
                    }

                    ++i;
                }
            }

        }
    }

    /**
     * Keeps the shared detail entries in step with the grid of the tab just shown. Both line grids
     * fill the same business-data and xla entries.
     */
    public void tabSelected(TabSelectEvent evt) {
        String subTabKey = evt.getTabKey();
        String showEntry = null;
        // Only the two line tabs map to a grid; for any other tab, showEntry stays null.
        if ("tabeventline".equals(subTabKey)) {
            showEntry = "eventlineentry";
        } else if ("taberroreventline".equals(subTabKey)) {
            showEntry = "erroreventlineentry";
        }

        EntryGrid entryGrid = (EntryGrid)this.getControl(showEntry);
        // Nothing is reloaded when no grid is resolved.
        if (entryGrid == null) {
            return;
        } else {
            int[] selectRows = entryGrid.getSelectRows();
            // With no selection, row 0 is selected and loaded. Otherwise the first selected row is
            // reloaded, because the other grid may have overwritten the details.
            if (selectRows.length == 0) {
                this.entryRowClick(new RowClickEvent(this.getControl(showEntry), 0));
                entryGrid.selectRows(0);
            } else {
                this.entryRowClick(new RowClickEvent(this.getControl(showEntry), selectRows[0]));
            }

        }
    }
}
