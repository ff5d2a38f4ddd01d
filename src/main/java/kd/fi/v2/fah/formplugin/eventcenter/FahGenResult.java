/*
 * Shows the outcome of one event-generation request, identified by the requestId custom parameter
 * that the opening form passes in. On creation it fills header statistics and an error grid of
 * failure reason codes from GenResultDao. It then simulates clicks on the first rows, so the info
 * grid lists the bills for that code and the right-hand panel shows the first bill's message or
 * its events. Row clicks on the two grids drive this drill-down, and the page cache remembers the
 * last clicked row of each grid. Hyperlinks, the no-event count label and toolbar items open
 * related bills, reports, events and ledger vouchers.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.constant.enums.event.BillDataProcessErrorCategoryEnum;
import kd.fi.v2.fah.dao.GenResultDao;
import kd.fi.v2.fah.dao.event.EventTrackerDao;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Implements both listener interfaces so that registerListener can attach this same instance to
 * both entry grids for row clicks and hyperlink clicks.
 */
public class FahGenResult extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener {
    /**
     * Grid keys; they also serve as page-cache keys that store the last clicked row index of each
     * grid.
     */
    protected static final String ERRORENTRY = "errorentry";
    protected static final String INFOENTRY = "infoentry";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The error-detail panel starts hidden; only the UNMATCHED_GEN_RULE branch of
        // entryRowClick makes it visible.
        getView().setVisible(false, "errorflex");
        Long requestId = (Long) getView().getFormShowParameter().getCustomParam("requestId");
        IDataModel model = getModel();
        Map<String, Object> infoData = GenResultDao.getStatistic(requestId);
        // An empty statistic map leaves every header field at its default value.
        if (!infoData.isEmpty()) {
            model.setValue("creater", infoData.get("creater"));
            model.setValue("starttime", infoData.get("starttime"));
            model.setValue("endtime", infoData.get("endtime"));
            model.setValue("count", infoData.get("count"));
            model.setValue("successcount", infoData.get("successcount"));
            model.setValue("failcount", infoData.get("failcount"));
            // The no-event count is written both to the label text and to the model field, because
            // click() parses the model field rather than the label.
            Label nogenevtcnt = (Label) this.getControl("nogenevtcntlab");
            nogenevtcnt.setText(String.valueOf(infoData.get("nogenevtcnt")));
            model.setValue("nogenevtcnt", infoData.get("nogenevtcnt"));
            model.setValue("exception", infoData.get("exception"));
            model.setValue("status", infoData.get("status"));
            model.setValue("buildbizdimgrptaskstatus", infoData.get("buildBizDimGrpTaskStatus"));
            model.setValue("taskno", infoData.get("taskno"));
        }
        // i counts only rows with a non-empty code, so the grid row indexes stay contiguous. For
        // example, reasons with codes A, empty, B land in rows 0 and 1.
        int i = 0;
        int viewMoreMaxCount = ParamUtils.getViewMoreMaxCount();
        for (Map<String, Object> row : GenResultDao.getFailureReason(requestId)) {
            String code = (String) row.get("fmsg_code");
            if (!StringUtils.isEmpty(code)) {
                model.createNewEntryRow(ERRORENTRY);
                int errorCount = (int) row.get("errorcount");
                model.setValue("errorcount", errorCount, i);
                // For example, with a limit of 50 and 120 failures, the row gets a note that only
                // 50 bills are listed and that the count hyperlink opens the full report. That
                // matches the cap that entryRowClick applies when it fills the info grid.
                if (errorCount > viewMoreMaxCount) {
                    model.setValue("viewmore", String.format(ResManager.loadKDString("右侧仅展示%1$s张单据，更多单据信息请点击左侧失败单据数量查看。", "FahGenResult_1", "fi-ai-formplugin"), viewMoreMaxCount), i);
                }
                model.setValue("msgcode", code, i);
                i++;
            }
        }
        // Simulates a click on the first error row so the info grid is filled for it; selectRows
        // only highlights that row. It runs only when at least one coded reason was added.
        if (i > 0) {
            entryRowClick(new RowClickEvent(getControl(ERRORENTRY), 0));
            ((EntryGrid) getControl(ERRORENTRY)).selectRows(0);
        }
        // After the error row click, the info grid may hold rows. Clicking its first row shows
        // that bill's message or events in the side panel.
        if (getModel().getEntryRowCount(INFOENTRY) > 0) {
            entryRowClick(new RowClickEvent(getControl(INFOENTRY), 0));
            ((EntryGrid) getControl(INFOENTRY)).selectRows(0);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        if (evt.getRow() < 0) {
            return;
        }
        String key = ((EntryGrid) evt.getSource()).getKey();
        String index = String.valueOf(evt.getRow());
        String hisIndex = (String) this.getPageCache().get(key);
        // Clicking the error row that is already shown does nothing, which avoids reloading the
        // info grid. Info rows are never skipped this way.
        if (ERRORENTRY.equals(key) && StringUtils.isEquals(index, hisIndex)) {
            return;
        }
        RowClickEventListener.super.entryRowClick(evt);
        IDataModel dataModel = this.getModel();
        Long requestId = (Long) this.getView().getFormShowParameter().getCustomParam("requestId");
        if (ERRORENTRY.equals(key)) {
            int viewMoreMaxCount = ParamUtils.getViewMoreMaxCount();
            // The old bill rows are cleared first. beginInit and endInit bracket the bulk fill,
            // and updateView then refreshes the grid on the client.
            dataModel.deleteEntryData(INFOENTRY);
            dataModel.beginInit();
            // msgcode is read without a row index, so the value comes from the model's current
            // error row.
            String code = (String) dataModel.getValue("msgcode");
            // Skip codes and failure codes come from different DAO queries. Only failure rows
            // carry a dispatch rule.
            if (BillDataProcessErrorCategoryEnum.isSkip(code)) {
                int i = 0;
                for (Map<String, Object> row : GenResultDao.getSkipMsg(code, requestId)) {
                    dataModel.createNewEntryRow(INFOENTRY);
                    dataModel.setValue("billno", row.get("billno"), i);
                    dataModel.setValue("billtype", row.get("billtype"), i);
                    dataModel.setValue("msg", row.get("msg"), i);
                    dataModel.setValue("billid", row.get("billid"), i);
                    // Stops once viewMoreMaxCount rows are added; with a limit of 50, the 50th row
                    // ends the loop. A limit of zero or less never matches, so all rows are
                    // loaded.
                    if (++i == viewMoreMaxCount) {
                        break;
                    }
                }
            } else {
                int i = 0;
                for (Map<String, Object> row : GenResultDao.getFailMsg(code, requestId)) {
                    dataModel.createNewEntryRow(INFOENTRY);
                    dataModel.setValue("billno", row.get("billno"), i);
                    dataModel.setValue("billtype", row.get("billtype"), i);
                    dataModel.setValue("dispatchrule", row.get("dispatchrule"), i);
                    dataModel.setValue("msg", row.get("msg"), i);
                    dataModel.setValue("billid", row.get("billid"), i);

                    if (++i == viewMoreMaxCount) {
                        break;
                    }
                }
            }
            dataModel.endInit();
            getView().updateView(INFOENTRY);
        } else if (INFOENTRY.equals(key)) {
            // Dispatches on the category of the current error code. Unmatched generation rules
            // show the bill's message in the error panel. Bill status errors, unmatched dispatch
            // rules and failed event heads hide both panels. Every other code shows the events
            // generated for the clicked bill.
            switch (BillDataProcessErrorCategoryEnum.getBillStatusErrorByCode(String.valueOf(dataModel.getValue("msgcode")))) {
                case UNMATCHED_GEN_RULE:
                    this.getView().setVisible(false, "eventflex");
                    this.getView().setVisible(true, "errorflex");
                    this.getModel().setValue("msgdetail", this.getModel().getValue("msg"));
                    break;
                case BILL_STATUS_ERROR:
                case UNMATCHED_DISPATCH_RULE:
                case EVT_HEAD_HAS_FAILED:
                    this.getView().setVisible(false, "eventflex");
                    this.getView().setVisible(false, "errorflex");
                    break;
                default:
                    // Without the permission, only an error notification is shown. The break still
                    // lets the page cache record the row.
                    if (!PermissionServiceHelper.checkPermission(ContextUtil.getUserId(),
                            null, null,"fah_event", "47150e89000000ac")) {
                        this.getView().showErrorNotification(ResManager.loadKDString("无“事件”的“查询”权限，请联系管理员。", "FahGenResult_2", "fi-ai-formplugin"));
                        break;
                    }
                    String billtype = (String) dataModel.getValue("billtype_id");
                    Long billId = (Long) dataModel.getValue("billid");
                    // Events are looked up by bill id, bill type and request. When none exist, the
                    // method returns early, so the page cache and the data-changed flag are not
                    // updated for this click.
                    Set<Long> eventIds = GenResultDao.getEventByRequestId(billId, billtype, requestId);
                    if (eventIds.isEmpty()) {
                        return;
                    }
                    this.getView().setVisible(true, "eventflex");
                    this.getView().setVisible(false, "errorflex");
                    // A single event opens as a bill form embedded in eventflex. Several events
                    // open as a list in the same container, restricted to their ids through
                    // link-query keys.
                    if (eventIds.size() == 1) {
                        BillShowParameter list = new BillShowParameter();
                        list.setFormId("fah_event");
                        list.setPkId(eventIds.toArray()[0]);
                        list.getOpenStyle().setShowType(ShowType.InContainer);
                        list.getOpenStyle().setTargetKey("eventflex");
                        list.setCustomParam("ShowType", ShowType.InContainer);
                        list.setCustomParam("isInContainer", true);
                        getView().showForm(list);
                    } else {
                        ListShowParameter list = new ListShowParameter();
                        list.setBillFormId("fah_event");
                        LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
                        eventIds.forEach(linkQueryPkIds::addLinkQueryPkId);
                        list.setLinkQueryPkIdCollection(linkQueryPkIds);
                        list.getOpenStyle().setShowType(ShowType.InContainer);
                        list.getOpenStyle().setTargetKey("eventflex");
                        list.setCustomParam("ShowType", ShowType.InContainer);
                        // Only the list form receives the page id of this view.
                        list.setCustomParam("pageid", getView().getPageId());
                        list.setCustomParam("isInContainer", true);
                        getView().showForm(list);
                    }
                    break;
            }
        }
        // Resets the changed flag so that the rows filled by code do not mark the form as
        // modified.
        dataModel.setDataChanged(false);
        // Stores the clicked row under the grid key; this is the value that the repeated-click
        // check compares against.
        this.getPageCache().put(key, index);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid errorEntry = (EntryGrid) getControl(ERRORENTRY);
        errorEntry.addRowClickListener(this);
        errorEntry.addHyperClickListener(this);
        EntryGrid infoEntry = (EntryGrid) getControl(INFOENTRY);
        infoEntry.addRowClickListener(this);
        infoEntry.addHyperClickListener(this);
        addItemClickListeners("toolbarap");
        addClickListeners("nogenevtcntlab");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("nogenevtcntlab".equals(((Control) evt.getSource()).getKey())) {
            // Parses the model field set in afterCreateNewData.
            int nogenevtcnt = Integer.parseInt(String.valueOf(this.getModel().getValue("nogenevtcnt")));
            if (nogenevtcnt != 0) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("fah_task_noevt_bills");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Long requestId = (Long) this.getView().getFormShowParameter().getCustomParam("requestId");
                showParameter.setCustomParam("requestId", requestId);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Long requestId = (Long) getView().getFormShowParameter().getCustomParam("requestId");
        if ("billno".equals(evt.getFieldName())) {
            BillShowParameter bill = new BillShowParameter();
            String billType = (String) this.getModel().getValue("billtype_id", evt.getRowIndex());
            // A row without a bill type cannot name a form to open, so the click is ignored.
            if (StringUtils.isEmpty(billType)) {
                return;
            }
            bill.setFormId(billType);
            bill.setPkId(this.getModel().getValue("billid", evt.getRowIndex()));
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bill.setStatus(OperationStatus.VIEW);
            this.getView().showForm(bill);
        } else if ("errorcount".equals(evt.getFieldName())) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId("fah_report");
            list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String msgCode = (String) this.getModel().getValue("msgcode", evt.getRowIndex());
            list.setCustomParam("msgCode", msgCode);
            list.setCustomParam("isSkip", BillDataProcessErrorCategoryEnum.isSkip(msgCode));
            list.setCustomParam("requestId", requestId);
            this.getView().showForm(list);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        Long requestId = (Long) getView().getFormShowParameter().getCustomParam("requestId");
        if ("viewevent".equals(itemKey)) {
            DynamicObjectCollection events = QueryServiceHelper.query("fah_event", "id,org", new QFilter[]{new QFilter("requestid", "=", requestId).and(new QFilter("status", "=", "4"))});
            if (!events.isEmpty()) {
                // Only the single-event path checks permission, against that event's org. The list
                // path opens without a check here.
                if (events.size() == 1) {
                    Long orgId = ((DynamicObject)events.get(0)).getLong("org");
                    if (PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()),
                            orgId, null, "fah_event", "47150e89000000ac") != 1) {
                        this.getView().showErrorNotification(ResManager.loadKDString("无“事件”的“查询”权限，请联系管理员。","FahGenResult_2", "fi-ai-formplugin"));
                        return;
                    }
                    BillShowParameter bill = new BillShowParameter();
                    bill.setFormId("fah_event");
                    bill.setPkId(((DynamicObject)events.get(0)).getLong("id"));
                    bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(bill);
                } else {
                    ListShowParameter list = new ListShowParameter();
                    list.setBillFormId("fah_event");
                    LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
                    events.forEach(v -> {
                        linkQueryPkIds.addLinkQueryPkId(v.getLong("id"));
                    });
                    list.setLinkQueryPkIdCollection(linkQueryPkIds);
                    list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(list);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("暂无关联的事件。", "FahGenResult_4", "fi-ai-formplugin"));
            }
        } else if ("viewglvoucher".equals(itemKey)) {
            // Keys are used as voucher primary keys. Values are passed as the org argument of the
            // permission check.
            Map<Long, Long> gLHeaderIds = EventTrackerDao.queryGLHeaderId(requestId);
            if (!gLHeaderIds.isEmpty()) {
                if (gLHeaderIds.size() == 1) {
                    if (PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()),
                            ((Long) gLHeaderIds.values().toArray()[0]), null, "gl_voucher", "47150e89000000ac") != 1) {
                        this.getView().showErrorNotification(ResManager.loadKDString("无“凭证”的“查询”权限，请联系管理员。","FahGenResult_3", "fi-ai-formplugin"));
                        return;
                    }
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("gl_voucher");
                    showParameter.setPkId(gLHeaderIds.keySet().toArray()[0]);
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                } else {
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("gl_voucher");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // The voucher list is opened with its filter panels hidden and with empty org
                    // and booktype parameters, so it shows only the linked voucher ids.
                    showParameter.setShowFilter(false);
                    showParameter.setShowQuickFilter(false);
                    for (Object pkid : gLHeaderIds.keySet()) {
                        showParameter.addLinkQueryPkId(pkid);
                    }
                    showParameter.getCustomParams().put("org", "");
                    showParameter.getCustomParams().put("booktype", "");
                    this.getView().showForm(showParameter);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("暂无关联的总账凭证。", "FahGenResult_5", "fi-ai-formplugin"));
            }
        } else if ("viewxla".equals(itemKey)) {
        }
    }
}
