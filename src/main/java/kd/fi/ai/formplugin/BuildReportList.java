/*
 * Customises the build-report list. It registers a client shortcut that reveals a hidden
 * clear-report button. It limits source-bill lookups and filter choices to entities whose voucher
 * flag is true, and it turns the voucher number and source bill number columns into hyperlinks.
 * billListHyperLinkClick uses getSelectRowId to map a clicked row to its report id, loads the
 * report, and opens the voucher, source bill, report or template. showBillFormEditForm loads each
 * target and calls getTipMsg to check view permission before opening most forms.
 */
package kd.fi.ai.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.formplugin.dao.BuildReportReader;
import kd.fi.ai.formplugin.dao.GlVoucherReader;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.TraceSingleVoucherUtil;

public class BuildReportList extends AbstractListPlugin {
    private Log logger = LogFactory.getLog(BuildReportList.class);
    private static final String FormKey_GLVOUCHER = "gl_voucher";
    private static final String Key_glVoucherNo = "glvoucherno";
    /**
     * Toolbar item keys that afterCreateNewData hides and customEvent shows again; both read this
     * one array, so the two calls always act on the same buttons.
     */
    private static final String[] hideBtns = new String[]{"clearreport"};
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The shortcut is registered before the button is hidden; the only path here that makes
        // the button visible again is the client's shortCuts event.
        setShortCuts();
        // 隐藏清空凭证报告按钮
        this.getView().setVisible(false, hideBtns);
    }

    private void setShortCuts() {
        // The payload is an array holding one array of items; each item names the key event type
        // and key combination the client should listen for, and the client answers with a custom
        // event named shortCuts.
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = (IClientViewProxy)formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Event names are compared case-insensitively; any other custom event is only passed to
        // super.
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            // Only this exact argument string shows the button; any other key list leaves it
            // hidden, and nothing in this class hides it again afterwards.
            if ("[16,77]".equals(key)) {
                // 显示清空凭证报告按钮
                this.getView().setVisible(true, hideBtns);
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // The listener is attached in initialize so it is in place before any F7 lookup on the
        // filter panel can run.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(new BeforeFilterF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeFilterF7SelectEvent e) {
                String field = e.getFieldName();
                // Every field under sourcebill. gets the voucher = true condition, the same rule
                // filterContainerInit uses to build the combo items, so lookup and combo offer the
                // same entities.
                if (field.startsWith("sourcebill.")) {
                    e.getQfilters().add(new QFilter("voucher", "=", Boolean.TRUE));
                }
            }
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the check item is handled; it opens ai_checkdata as a modal dialog with this list
        // page as its parent.
        if ("check".equals(itemKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ai_checkdata");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setParentPageId(this.getView().getPageId());
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for(FilterColumn listFilter : listFilterColumns) {
            // listFilter 的具体类型就是 CommonFilterColumn ，这里不需要考虑面板上F7及基础资料类型的字段
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String fieldName = commFilter.getFieldName();
            // Only sourcebill.name gets new items; every other common filter column keeps the
            // items it already has.
            switch(fieldName) {
                case "sourcebill.name":
                    // 加载所有可生成凭证的单据
                    DynamicObject[] ens = BusinessDataServiceHelper.load("bos_entityobject", "id,name",
                            new QFilter[]{new QFilter("voucher", "=", Boolean.TRUE)});
                    // Each loaded entity becomes one combo item whose value is its primary key as
                    // a string and whose caption is its name; when no entity matches, the column
                    // gets an empty list.
                    List<ComboItem> enList = new ArrayList<>(ens.length);
                    for (DynamicObject en : ens) {
                        ComboItem c = new ComboItem();
                        c.setValue(en.getPkValue().toString());
                        c.setCaption(new LocaleString(en.getString("name")));
                        enList.add(c);
                    }
                    commFilter.setComboItems(enList);
                    break;
            }

        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listcontrol = args.getListColumns();
        // Marks columns as hyperlinks by list field key; only glvoucherno and sourcebillno are set
        // here, while billListHyperLinkClick also reacts to createtime and the two template keys,
        // which this loop does not mark.
        for (int i =0; i < listcontrol.size(); i++) {
            IListColumn listcolumn  = listcontrol.get(i);
            String key= listcolumn.getListFieldKey();
            if (Key_glVoucherNo.equals(key) || "sourcebillno".equals(key)) {
                listcolumn.setHyperlink(true);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        try {
            // The default hyperlink action is cancelled first so only the branches below open
            // anything; a field name with no branch does nothing.
            args.setCancel(true);
            HyperLinkClickEvent linkClivkEvent = args.getHyperLinkClickEvent();
            String fileldName = linkClivkEvent.getFieldName();
            // 超链接字段为凭证号
            if ("glvoucherno".equals(fileldName)) {
                // 已选中的列表项
                IFormView view = this.getView();
                // The clicked row must be one of the selected rows, because getSelectRowId only
                // searches the selection; an empty selection stops here with a message.
                ListSelectedRowCollection selectedRows = ((BillList) view.getControl("billlistap")).getSelectedRows();
                if (selectedRows.size() == 0) {
                    view.showMessage(ResManager.loadKDString("请选择凭证报告。", "BuildReportList_0", "fi-ai-formplugin",new Object[0]));
                    return;
                }
                // 超链接字段所在的行
                int rowIndex = linkClivkEvent.getRowIndex();
                // 凭证报告Id
                Long pkValue = getSelectRowId(selectedRows, rowIndex);
                // A null id means the clicked row is not in the selection; a zero id gets the same
                // message.
                if (null == pkValue || pkValue == 0L) {
                    view.showMessage(ResManager.loadKDString("凭证报告中无此条记录。", "BuildReportList_1", "fi-ai-formplugin",new Object[0]));
                    return;
                }
                // 加载凭证报告
                DynamicObject loadBuildReport = BuildReportReader.loadBuildReportById(pkValue);
                if (null == loadBuildReport) {
                    throw new KDBizException(ResManager.loadKDString("读取凭证报告出错。", "BuildReportList_6", "fi-ai-formplugin",new Object[0]));
                }
                // 判断凭证是否存在
                boolean isExist = GlVoucherReader.isExist(loadBuildReport.getLong("glvoucher"));
                if (!isExist) {
                    throw new KDBizException(ResManager.loadKDString("凭证不存在。", "BuildReportList_7", "fi-ai-formplugin",new Object[0]));
                }
                // 查看凭证
                showBillFormEditForm(loadBuildReport.getLong("glvoucher"), FormKey_GLVOUCHER);
            }else if ("sourcebillno".equals(fileldName)) {
                // 已选中的列表项
                IFormView view = this.getView();
                ListSelectedRowCollection selectedRows = ((BillList) view.getControl("billlistap")).getSelectedRows();
                if (selectedRows.size() == 0) {
                    view.showMessage(ResManager.loadKDString("请选择凭证报告。", "BuildReportList_0", "fi-ai-formplugin",new Object[0]));
                    return;
                }
                // 超链接字段所在的行
                int rowIndex = linkClivkEvent.getRowIndex();
                // 凭证报告Id
                Long pkValue = getSelectRowId(selectedRows, rowIndex);
                if (null == pkValue || pkValue == 0L) {
                    view.showMessage(ResManager.loadKDString("凭证报告中无此条记录。", "BuildReportList_1", "fi-ai-formplugin",new Object[0]));
                    return;
                }
                // 加载凭证报告
                DynamicObject loadBuildReport = BuildReportReader.loadBuildReportById(pkValue);
                if (null == loadBuildReport) {
                    throw new KDBizException(ResManager.loadKDString("读取凭证报告出错。", "BuildReportList_2", "fi-ai-formplugin",new Object[0]));
                }
                // The source bill opens under its stored id, and the form id comes from the source
                // bill entity's number, so each report opens its own bill type.
                showBillFormEditForm(loadBuildReport.getLong("fsourcebillid"), loadBuildReport.getString("sourcebill.number"));
            }else{
                // 查看凭证报告
                if("createtime".equals(fileldName)){
                    // 已选中的列表项
                    IFormView view = this.getView();
                    ListSelectedRowCollection selectedRows = ((BillList) view.getControl("billlistap")).getSelectedRows();
                    if (selectedRows.size() == 0) {
                        view.showMessage(ResManager.loadKDString("请选择凭证报告。", "BuildReportList_0", "fi-ai-formplugin",new Object[0]));
                        return;
                    }
                    // 超链接字段所在的行
                    int rowIndex = linkClivkEvent.getRowIndex();
                    // 凭证报告Id
                    Long pkValue = getSelectRowId(selectedRows, rowIndex);
                    if (null == pkValue || pkValue == 0L) {
                        view.showMessage(ResManager.loadKDString("凭证报告中无此条记录。", "BuildReportList_1", "fi-ai-formplugin",new Object[0]));
                        return;
                    }
                    // A create time link opens the report itself by its id; because the form id is
                    // ai_buildreport, showBillFormEditForm skips the permission check.
                    showBillFormEditForm(pkValue, "ai_buildreport");
                }else if("vchtemplate_name".equals(fileldName) || "vchtemplate_number".equals(fileldName)){
                    // 已选中的列表项
                    IFormView view = this.getView();
                    ListSelectedRowCollection selectedRows = ((BillList) view.getControl("billlistap")).getSelectedRows();
                    if (selectedRows.size() == 0) {
                        view.showMessage(ResManager.loadKDString("请选择凭证报告。", "BuildReportList_0", "fi-ai-formplugin",new Object[0]));
                        return;
                    }
                    // 超链接字段所在的行
                    int rowIndex = linkClivkEvent.getRowIndex();
                    // 凭证报告Id
                    Long pkValue = getSelectRowId(selectedRows, rowIndex);
                    if (null == pkValue || pkValue == 0L) {
                        view.showMessage(ResManager.loadKDString("凭证报告中无此条记录。", "BuildReportList_1", "fi-ai-formplugin",new Object[0]));
                        return;
                    }
                    // 加载凭证报告
                    DynamicObject loadBuildReport = BuildReportReader.loadBuildReportById(pkValue);
                    if (null == loadBuildReport) {
                        throw new KDBizException(ResManager.loadKDString("读取凭证报告出错。", "BuildReportList_2", "fi-ai-formplugin",new Object[0]));
                    }
                    // A template link opens the template edit form in a new main tab in view
                    // status; the report's template id goes in as pkvalue, and number is set to
                    // null.
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("ai_vchtemplateedit");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.getOpenStyle().setTargetKey("_submaintab_");
                    showParameter.setParentPageId(this.getView().getPageId());
                    showParameter.setCustomParam("status", OperationStatus.VIEW);
                    // 用于区分按钮
                    showParameter.setCustomParam("isReport", "isReport");
                    showParameter.setCustomParam("pkvalue", loadBuildReport.getString("vchtemplate.id"));
                    showParameter.setCustomParam("number", null);
                    this.getView().showForm(showParameter);
                }
            }
        } catch (Exception e) {
            // Every failure, including the KDBizExceptions thrown above, is logged and then
            // rethrown as a new KDBizException with the same message, so the user still sees the
            // original text.
            logger.error("###########  凭证报告联查凭证报错："+e);
            throw new KDBizException(e.getMessage());
        }
    }

    /** 以查看状态打开单据 */
    private void showBillFormEditForm(Object pk, String formid) {
        // The record is loaded first; a null result means the target was deleted, and then only a
        // tip is shown and nothing opens.
        DynamicObject one = BusinessDataServiceHelper.loadSingle(pk, formid);
        logger.info("######showBillFormEditForm:"+pk);
        if (one == null) {
            getView().showTipNotification(ResManager.loadKDString("对应单据已删除。", "BuildReportList_4", "fi-ai-formplugin",new Object[0]));
        } else {
            String tipMsg ="";
            // Permission is checked for every form except ai_buildreport, ai_event and ids
            // starting with fah_e_; an empty tip means the form may open.
            if(!("ai_buildreport".equals(formid) || "ai_event".equals(formid) || formid.startsWith("fah_e_"))){
                tipMsg = getTipMsg(one, formid);
            }
            if (!StringUtils.isEmpty(tipMsg)) {
                logger.info(tipMsg);
                // A non-empty tip stops the flow with an exception instead of opening the form.
                throw new KDBizException(tipMsg);
            } else {
                // Vouchers open through TraceSingleVoucherUtil with their id and org id; every
                // other form opens as a bill in view status in a new main tab under _submaintab_.
                if (FormKey_GLVOUCHER.equals(formid)) {
                    // 凭证通过溯源工具回显
                    TraceSingleVoucherUtil.showVoucher(one.getLong("id"),one.getLong("org.id"), getView());
                } else {
                    logger.info("#####");
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId(formid);
                    showParameter.setPkId(pk);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.getOpenStyle().setTargetKey("_submaintab_");
                    showParameter.setBillStatus(BillOperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                    logger.info("#####showForm-----formid:"+formid+";pk:"+pk);
                }
            }
        }
    }

    /**
     * 校验当前用户对单据的查看权限，无权限时返回提示信息
     */
    private String getTipMsg(DynamicObject one, String formid) {
        // The entity type supplies both the app id and the main org field name; for gl_voucher the
        // org is read straight from org.id, and for other forms it is read from the field that
        // getMainOrg names.
        MainEntityType bet = (MainEntityType) EntityMetadataCache.getDataEntityType(formid);
        Long orgId = 0L;
        if (FormKey_GLVOUCHER.equals(formid)) {
            orgId = one.getLong("org.id");
        } else {
            String mainOrg = bet.getMainOrg();
            orgId = one.getDynamicObject(mainOrg).getLong("id");
        }
        logger.info("######formid:"+formid+";one:"+orgId+";"+one.getString("billno")+";");
        String billNo = one.getString("billno");
        String appId = AppMetadataCache.getAppInfo(bet.getAppId()).getId();
        // Asks for the current user's permission on the org dimension, using the org id, app id,
        // form id and a fixed permission item id; a result of 0 builds the message, and any other
        // value leaves it empty.
        int i = PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), "DIM_ORG", orgId, appId, formid, "47150e89000000ac");
        String billName = EntityMetadataCache.getDataEntityType(formid).getDisplayName().toString();
        String msg = "";
        if (i == 0) {
            // The localized template takes the entity display name as its first argument and the
            // bill number as its second.
            msg = String.format(ResManager.loadKDString("您没有“%1$s”“%2$s”的查看权限。", "BuildReportList_5", "fi-ai-formplugin",new Object[0]), billName, billNo);
        }

        return msg;
    }

    /**
     * Returns the primary key of the first selected row whose row key equals the clicked row
     * index, parsed as a long from its string form. For example, selected rows with keys 2 and 5
     * and a click on row 5 give the second row's key. It returns null when no selected row
     * matches, which callers report as a missing record; a non-numeric key makes parseLong throw.
     */
    private Long getSelectRowId(ListSelectedRowCollection selectedRows, int rowIndex) {
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow listSelectedRow = selectedRows.get(i);
            int rowKey = listSelectedRow.getRowKey();
            if (rowIndex == rowKey) {
                return Long.parseLong(selectedRows.get(i).getPrimaryKeyValue() + "");
            }
        }
        return null;
    }
}
