/*
 * Customizes a build-report list form: it swaps in BuildReportDataProvider for the list rows,
 * hides a check button until a shortcut event reveals it, and turns toolbar and hyperlink clicks
 * into new tabs. The showdetail operation collects the ai_newbuildreportentry ids of one header
 * and opens them in a filtered bos_list. A hyperlink click on one of four fields maps the clicked
 * row to a selected row's key through getSelectRowId, reloads the report through BuildReportReader
 * and opens the linked report view, voucher, source bill or template. Voucher and source-bill
 * links go through showBillFormEditForm, which uses getTipMsg to check view permission before
 * showing anything.
 */
package kd.fi.ai.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.logbill.LogBillListPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.formplugin.dao.BuildReportReader;
import kd.fi.ai.formplugin.dao.GlVoucherReader;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.TraceSingleVoucherUtil;

/**
 * List plugin for the build report; it inherits log-bill list behaviour and overrides data
 * loading, shortcut handling, toolbar clicks and hyperlink clicks.
 */
public class AiNewBuildReportList extends LogBillListPlugin {
    private Log logger = kd.bos.logging.LogFactory.getLog(AiNewBuildReportList.class);
    private static final String FormKey_GLVOUCHER = "gl_voucher";
    private static final String Key_ShowDetail = "showdetail";
    private static final String Key_Check="check";
    /**
     * Buttons kept hidden until the shortcut event arrives; currently only the check button, so
     * showing or hiding this array affects that one button.
     */
    private static final String[] hideBtns=new String[]{Key_Check};
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args)
    {
        super.beforeCreateListDataProvider(args);
        // Replaces whatever provider the parent set, so rows come from BuildReportDataProvider
        // bound to this view rather than from the default query.
        args.setListDataProvider(new BuildReportDataProvider(this.getView()));
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The shortcut must be registered with the client here, when the list's data is created,
        // or customEvent never receives the shortcuts event that unhides the check button.
        setShortCuts();
        //检查按钮最初不可见
        this.getView().setVisible(false,hideBtns);
    }

    /**
     * 注册快捷键  针对工具栏
     */
    private void setShortCuts(){
        // Builds the payload [[{"type":"keyUp","shortCuts":"shift+m"}]]; the item sits in an inner
        // array, which is itself wrapped in the outer action array.
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type","keyUp");
        item.put("shortCuts","shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = (IClientViewProxy)formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        // Sends the registration to the browser through the client proxy; nothing is returned, and
        // any later reaction arrives as a custom event.
        clientViewProxy.addAction("setShortCuts", action);
    }
    /**
     * 单据列表快捷键，控制按钮可见
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // The event name is compared ignoring case; other custom events pass through after the
        // parent's handling.
        if(e.getEventName().equalsIgnoreCase("shortCuts")){
            String key = e.getEventArgs();
            // Only the exact args string [16,77] unhides the buttons; any other args leave them
            // hidden, and nothing in this class hides them again once shown.
            if ("[16,77]".equals(key)){
                this.getView().setVisible(true,hideBtns);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // The check button is recognised by its item key, while showdetail is recognised by the
        // operation key, so the two branches read different properties of the same event.
        String key = evt.getOperationKey();
        ListView view = (ListView) getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        String itemKey = evt.getItemKey();

        if(Key_Check.equals(itemKey)){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ai_checkdata");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setParentPageId(this.getView().getPageId());
            this.getView().showForm(showParameter);
        }else if ("showdetail".equals(key) && selectedRows != null) {

            if (selectedRows.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("\u4e0d\u652f\u6301\u6279\u91cf\u67e5\u770b\u3002","AiNewBuildReportList_01", "fi-ai-formplugin", new Object[0]));
                return;
            }
            if (selectedRows.size() == 1) {
                // 一次只能查一个列表
                Long id = (Long)selectedRows.get(0).getPrimaryKeyValue();
                Set<Long> pks = new HashSet<>();
                // Only the id column is fetched; the header is linked to its entries through
                // buildreportheadid.
                DynamicObjectCollection collection = QueryServiceHelper.query("ai_newbuildreportentry", "id",
                        new QFilter[]{new QFilter("buildreportheadid", "=", id)});
                if (collection == null  || collection.size()==0) {
                    getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u660e\u7ec6\u5206\u5f55\u3002","AiNewBuildReportList_02", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                // Ids go into a HashSet, so duplicates collapse and the filter below uses each
                // entry id once.
                for (DynamicObject object : collection) {
                    pks.add((Long) object.get("id"));
                }
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("ai_newbuildreportentry");
                showParameter.setFormId("bos_list");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(true);
                showParameter.setShowQuickFilter(true);
                List<QFilter>list=new ArrayList<>();
                // The new list is limited to exactly these entry ids; the filter and quick-filter
                // panels stay available for further narrowing.
                list.add(new QFilter("id","in",pks));
                showParameter.setListFilterParameter(new ListFilterParameter(list,null));
                view.showForm(showParameter);
            }
        }
    }


    /**
     * Handles hyperlinks on the four fields opdate, glvoucherno, sourcebillno and vchtemplateno; a
     * click on any other field does nothing but is still cancelled.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            // Cancelling first suppresses the platform's default hyperlink navigation, so only the
            // forms opened below appear.
            args.setCancel(true);
            HyperLinkClickEvent linkClivkEvent = args.getHyperLinkClickEvent();
            String fileldName = linkClivkEvent.getFieldName();
            if ("opdate".equals(fileldName)) {
                IFormView view = this.getView();
                // Reads the current selection from the billlistap control; the clicked row must be
                // among the selected rows, or the lookup below finds no key.
                ListSelectedRowCollection selectedRows = ((BillList)view.getControl("billlistap")).getSelectedRows();
                if (selectedRows.size() == 0) {
                    view.showMessage(ResManager.loadKDString("\u8bf7\u9009\u62e9\u51ed\u8bc1\u62a5\u544a\u3002","AiNewBuildReportList_03", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                int rowIndex = linkClivkEvent.getRowIndex();
                // For example, if the clicked row index is 2 and a selected row has row key 2,
                // that row's primary key is returned; if no selected row matches, null is returned
                // and the message below is shown.
                Long pkValue = getSelectRowId(selectedRows, rowIndex);
                // A key of 0 is treated the same as a missing key.
                if (null == pkValue || pkValue==0 ) {
                    view.showMessage(ResManager.loadKDString("\u51ed\u8bc1\u62a5\u544a\u4e2d\u4e0d\u5b58\u5728\u6b64\u6761\u8bb0\u5f55\u3002","AiNewBuildReportList_04", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                // The report is reloaded by id so each branch reads current field values, not the
                // list's cached columns.
                DynamicObject loadBuildReport = BuildReportReader.loadBuildNewReportById(pkValue);
                if (null == loadBuildReport) {
                    throw new KDBizException(ResManager.loadKDString("\u8bfb\u53d6\u51ed\u8bc1\u62a5\u544a\u51fa\u9519\u3002","AiNewBuildReportList_05", "fi-ai-formplugin", new Object[0]));
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("ai_buildreport_dyn");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.getOpenStyle().setTargetKey("_submaintab_");
                showParameter.setParentPageId(this.getView().getPageId());
                // The report form receives the report id as its id custom parameter rather than as
                // a bill primary key.
                showParameter.setCustomParam("id",pkValue);
                this.getView().showForm(showParameter);
                return;
            }
            if("glvoucherno".equals(fileldName)){
                IFormView view = this.getView();
                ListSelectedRowCollection selectedRows = ((BillList)view.getControl("billlistap")).getSelectedRows();
                if (selectedRows.size() == 0) {
                    view.showMessage(ResManager.loadKDString("\u8bf7\u9009\u62e9\u51ed\u8bc1\u62a5\u544a\u3002","AiNewBuildReportList_03", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                int rowIndex = linkClivkEvent.getRowIndex();
                Long pkValue = getSelectRowId(selectedRows, rowIndex);
                if (null == pkValue || pkValue==0 ) {
                    view.showMessage(ResManager.loadKDString("\u51ed\u8bc1\u62a5\u544a\u4e2d\u4e0d\u5b58\u5728\u6b64\u6761\u8bb0\u5f55\u3002","AiNewBuildReportList_04", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                DynamicObject loadBuildReport = BuildReportReader.loadBuildNewReportById(pkValue);
                if (null == loadBuildReport) {
                    throw new KDBizException(ResManager.loadKDString("\u8bfb\u53d6\u51ed\u8bc1\u62a5\u544a\u51fa\u9519\u3002","AiNewBuildReportList_05", "fi-ai-formplugin", new Object[0]));
                }
                // The voucher id stored on the report is checked before opening, so a deleted
                // voucher raises the AiNewBuildReportList_06 message instead of an empty form.
                if(!GlVoucherReader.isExist(loadBuildReport.getLong("glvoucher"))){
                    throw new KDBizException(ResManager.loadKDString("\u51ed\u8bc1\u4e0d\u5b58\u5728\u3002","AiNewBuildReportList_06", "fi-ai-formplugin", new Object[0]));
                }
                this.showBillFormEditForm(loadBuildReport.getLong("glvoucher"),FormKey_GLVOUCHER);

                return;
            }
            if("sourcebillno".equals(fileldName)){
                IFormView view = this.getView();
                ListSelectedRowCollection selectedRows = ((BillList)view.getControl("billlistap")).getSelectedRows();
                if (selectedRows.size() == 0) {
                    view.showMessage(ResManager.loadKDString("\u8bf7\u9009\u62e9\u51ed\u8bc1\u62a5\u544a\u3002","AiNewBuildReportList_03", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                int rowIndex = linkClivkEvent.getRowIndex();
                Long pkValue = getSelectRowId(selectedRows, rowIndex);
                if (null == pkValue || pkValue==0 ) {
                    view.showMessage(ResManager.loadKDString("\u51ed\u8bc1\u62a5\u544a\u4e2d\u4e0d\u5b58\u5728\u6b64\u6761\u8bb0\u5f55\u3002","AiNewBuildReportList_04", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                DynamicObject loadBuildReport = BuildReportReader.loadBuildNewReportById(pkValue);
                if(null ==loadBuildReport){
                    throw new KDBizException(ResManager.loadKDString("\u8bfb\u53d6\u51ed\u8bc1\u62a5\u544a\u51fa\u9519\u3002","AiNewBuildReportList_05", "fi-ai-formplugin", new Object[0]));
                }
                // The form id for the source bill comes from the report's sourcebillnumber field
                // and the key from fsourcebillid, so both fields must be filled for this link to
                // work.
                this.showBillFormEditForm(loadBuildReport.getLong("fsourcebillid"), loadBuildReport.getString("sourcebillnumber"));
                return;
            }
            if("vchtemplateno".equals(fileldName)){
                IFormView view = this.getView();
                ListSelectedRowCollection selectedRows = ((BillList)view.getControl("billlistap")).getSelectedRows();
                if (selectedRows.size() == 0) {
                    view.showMessage(ResManager.loadKDString("\u8bf7\u9009\u62e9\u51ed\u8bc1\u62a5\u544a\u3002","AiNewBuildReportList_03", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                int rowIndex = linkClivkEvent.getRowIndex();
                Long pkValue = getSelectRowId(selectedRows, rowIndex);
                if (null == pkValue || pkValue==0 ) {
                    view.showMessage(ResManager.loadKDString("\u51ed\u8bc1\u62a5\u544a\u4e2d\u4e0d\u5b58\u5728\u6b64\u6761\u8bb0\u5f55\u3002","AiNewBuildReportList_04", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                 DynamicObject  loadBuildReport = BuildReportReader.loadBuildNewReportById(pkValue);
                if (null == loadBuildReport) {
                    throw new KDBizException(ResManager.loadKDString("\u8bfb\u53d6\u51ed\u8bc1\u62a5\u544a\u51fa\u9519\u3002","AiNewBuildReportList_05", "fi-ai-formplugin", new Object[0]));
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("ai_vchtemplateedit");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.getOpenStyle().setTargetKey("_submaintab_");
                showParameter.setParentPageId(this.getView().getPageId());
                // Opens the template editor read-only; vchtemplateid from the report is passed as
                // pkvalue and number is passed explicitly as null.
                showParameter.setCustomParam("status", OperationStatus.VIEW);
                showParameter.setCustomParam("isReport","isReport");
                showParameter.setCustomParam("pkvalue",loadBuildReport.getString("vchtemplateid"));
                showParameter.setCustomParam("number",null);
                this.getView().showForm(showParameter);
            }
        } catch (Exception e) {
            // Every failure in this method, including the KDBizException thrown above and any
            // parse error in getSelectRowId, is logged and re-thrown as a new KDBizException
            // carrying only the original message.
            logger.error("###########  \u51ed\u8bc1\u62a5\u544a\u8054\u67e5\u51ed\u8bc1\u62a5\u9519\uff1a"+e);
            throw new KDBizException( e.getMessage());
        }
    }
    /**
     * 功能描述: 根据rowKey获取选中单据pkiId
     * @param selectedRows
     * @param rowIndex
     * @return	选中单据主键id
     */
    private Long getSelectRowId(ListSelectedRowCollection selectedRows, int rowIndex) {
        // Linear scan over the selection matching each row key to the clicked row index; the first
        // match wins.
        for (int i = 0; i<selectedRows.size(); i++) {
            ListSelectedRow listSelectedRow = selectedRows.get(i);
            int rowKey = listSelectedRow.getRowKey();
            if (rowIndex == rowKey) {
                // The key is converted through its string form, so a key value of 123 becomes
                // "123" and then 123L; a non-numeric key throws NumberFormatException.
                return Long.parseLong(selectedRows.get(i).getPrimaryKeyValue() + "");
            }
        }
        return null;
    }

    /**
     * 显示弹出界面
     * @param pk
     * @param formid
     */
    private void showBillFormEditForm(final Object pk, final String formid) {
        // Loads the full object of the given form type by key; a null result means the record no
        // longer exists and leads to the AiNewBuildReportList_07 tip.
        DynamicObject one = BusinessDataServiceHelper.loadSingle(pk, formid);
        logger.info("######showBillFormEditForm:" + pk);
        if (one != null) {
            String tipMsg = "";
            // The permission check is skipped for ai_buildreport, ai_event, ai_newbuildreporthead
            // and any form id starting with fah_e_; every other form, including gl_voucher, goes
            // through getTipMsg.
            if (!"ai_buildreport".equals(formid) && !"ai_event".equals(formid) && !formid.startsWith("fah_e_") && !"ai_newbuildreporthead".equals(formid)) {
                tipMsg = getTipMsg(one, formid);
            }

            if (!StringUtils.isEmpty(tipMsg)) {
                logger.info(tipMsg);
                // A non-empty message means the user lacks view permission, so the form is not
                // opened and the message is raised as an error.
                throw new KDBizException(tipMsg);
            } else {
                if (FormKey_GLVOUCHER.equals(formid)) {
                    // Vouchers are opened through TraceSingleVoucherUtil using the loaded
                    // voucher's id and org id rather than through a generic bill form.
                    TraceSingleVoucherUtil.showVoucher(one.getLong("id"), one.getLong("org.id"), this.getView());
                } else {
                    logger.info("#####");
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId(formid);
                    showParameter.setPkId(pk);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.getOpenStyle().setTargetKey("_submaintab_");
                    // Other bills open read-only in a new tab inside the sub-main tab area.
                    showParameter.setBillStatus(BillOperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                    logger.info("#####showForm-----" + "formid:" + formid + ";pk:" + pk);
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u5355\u636e\u5df2\u88ab\u5220\u9664\u3002","AiNewBuildReportList_07", "fi-ai-formplugin", new Object[0]));
        }

    }

    /**
     * 校验查看权限，无权限时返回提示信息
     * @param one
     * @param formid
     * @return
     */
    private String getTipMsg(DynamicObject one, String formid) {
        // Returns an empty string when the user may view the record, otherwise a localized message
        // naming the bill type and bill number.
        MainEntityType bet = EntityMetadataCache.getDataEntityType(formid);
        // Stays 0 when the entity type declares no main organization, so the permission check then
        // runs against organization 0.
        Long orgId = 0L;
        if ("gl_voucher".equals(formid)) {
            // Vouchers take their organization from org.id; other forms use the property the
            // entity type names as its main organization.
            orgId = one.getLong("org.id");
        } else {
            String mainOrg = bet.getMainOrg();
            if (null != mainOrg) {
                orgId = one.getDynamicObject(mainOrg).getLong("id");
            }
        }

        logger.info("######formid:" + formid + ";one:org=" + orgId + ";billid=" + one.getPkValue() + ";");
        // The permission check needs the id of the app that owns the form, resolved from the
        // entity's app id through the app metadata cache.
        String appId = AppMetadataCache.getAppInfo(bet.getAppId()).getId();
        // Checks the fixed permission item 47150e89000000ac on the organization dimension for the
        // current user; a result of 0 is treated as denied.
        int i = PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), "DIM_ORG", orgId, appId, formid, "47150e89000000ac");
        String billName = EntityMetadataCache.getDataEntityType(formid).getDisplayName().toString();
        String msg = "";
        if (i == 0) {
            // Builds the denial message from the bill number, read through the number property
            // that BasedataEntityType exposes.
            BasedataEntityType bnt = (BasedataEntityType) bet;
            String billNo = one.getString(bnt.getNumberProperty());
            msg = String.format(ResManager.loadKDString("\u60a8\u6ca1\u6709\u201c%1$s\u201d\u201c%2$s\u201d\u7684\u67e5\u770b\u6743\u9650\u3002","AiNewBuildReportList_08", "fi-ai-formplugin", new Object[0]), billName, billNo);
        }

        return msg;
    }
}
