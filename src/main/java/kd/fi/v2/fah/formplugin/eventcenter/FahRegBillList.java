/*
 * Adds list-page behaviour for registration bills: it filters the lookups, disables rows in stages
 * and shows names instead of keys. Both the column filter and the filter container limit
 * srcbilltype lookups to BillFormModel, voucher-enabled entries from apps with deploystatus "2",
 * and limit srcapp lookups to deploystatus "2". The disable button checks permission and reports
 * rows that are already disabled. Enabled rows whose source bill has no event or dispatch rule are
 * disabled at once. The rest wait for a confirmation dialog, and their ids pass to confirmCallBack
 * through the page cache. A replacement data provider swaps stored field keys for display names on
 * every page it fetches.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.CheckBoxEnum;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.utils.FahSerializeHelper;
import kd.fi.v2.fah.utils.LicenseUtil;

public class FahRegBillList extends AbstractListPlugin implements BeforeFilterF7SelectListener {

    /**
     * Callback id that links the confirm dialog opened in beforeItemClick to its branch in
     * confirmCallBack.
     */
    private static final String DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK ="disable_gen_or_dispatch_confirm_call_back";
    /**
     * Page-cache key under which beforeItemClick stores the JSON list of ids awaiting confirmation
     * and confirmCallBack reads it back.
     */
    private static final String DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK_ID ="disable_gen_or_dispatch_confirm_call_back_id";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        LicenseUtil.checkFahLicenseWithTips(this.getView());
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        if (fieldName.startsWith("srcbilltype")) {
            QFilter modeltypeQfilter = new QFilter("modeltype", QCP.equals, "BillFormModel");
            QFilter voucherQfilter = new QFilter("voucher", QCP.equals, CheckBoxEnum.TRUE.getValue());
            QFilter appFilter = new QFilter("bizappid.deploystatus", QCP.equals, "2");
            args.addCustomQFilter(modeltypeQfilter);
            args.addCustomQFilter(voucherQfilter);
            args.addCustomQFilter(appFilter);
        } else if (fieldName.startsWith("srcapp")) {
            QFilter appFilter = new QFilter("deploystatus", QCP.equals, "2");
            args.addCustomQFilter(appFilter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 事件绑定
        addItemClickListeners("tbdisable");
        // Routes the filter container's F7 lookups to beforeF7Select, so the same restrictions
        // apply there as on the filter columns.
        FilterContainer filterContainer = (FilterContainer)this.getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("tbdisable".equals(itemKey)) {
            // Cancelling the default click handling means the plugin does the disabling itself,
            // and every exit path below leaves the rows untouched by the default handler.
            evt.setCancel(true);
            if (!PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), "2FMS=8GUFGGN", "fah_regbill", PermissonType.DISABLE.getPermId())) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“单据接入注册”的“禁用”权限，请联系管理员。", "FahRegBillList_0", "fi-ai-formplugin"));
                return;
            }

            // 选中行，筛选出已为禁用状态的行
            List<Long> regIds = this.getSelectedRows().stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList());
            if (regIds.isEmpty()) {
                return;
            }

            // Each entry carries the row's enable flag and its srcbilltype object; the loop below
            // splits on that flag.
            Map<Object, DynamicObject> idToSrcBillInfo = FahRegBillDao.queryBillInfoByIds(regIds);
            StringBuilder disableTips = new StringBuilder();
            List<Long> enableIds = new LinkedList<>();
            idToSrcBillInfo.forEach((id, dyObj) -> {
                // Only "1" counts as enabled. Every other row adds its source bill name to the
                // tip, so two disabled rows A and B produce “A”“B”.
                if ("1".equals(dyObj.getString("enable"))) {
                    enableIds.add((Long)id);
                } else  {
                    disableTips.append("“").append(((DynamicObject)dyObj.get("srcbilltype")).getString("name")).append("”");
                }
            });
            if (disableTips.length() > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("来源单据%s已为禁用状态。", "FahRegBillList_1", "fi-ai-formplugin"), disableTips));
            }

            if (enableIds.isEmpty()) {
                return;
            }

            // 查询这些来源单据是否创建了事件规则或者事件分流规则, 针对创建规则的，弹框确认是否进行禁用
            Map<String, Tuple<Long, String>> bill2IdAndName = new HashMap<>();
            enableIds.forEach(id -> {
                DynamicObject srcBill = (DynamicObject) idToSrcBillInfo.get(id).get("srcbilltype");
                bill2IdAndName.put(srcBill.getString("number"),
                        new Tuple<>(id, srcBill.getString("name")));
            });

            Set<String> hasGenOrDispatchRule = FahRegBillDao.hasGenOrDispatchRule(bill2IdAndName.keySet());
            // With no linked rules, all enabled rows are disabled in one update and the list is
            // refreshed at once.
            if (hasGenOrDispatchRule.isEmpty()) {
                FahRegBillDao.updateEnable(enableIds, "0");
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("禁用成功。", "FahRegBillList_3", "fi-ai-formplugin")));
                BillList billList = (BillList) this.getControl("billlistap");
                billList.refresh();
            } else {
                // 有部分单据关联了事件规则或者分流规则
                List<Long> hasGenOrDispatchIds = new LinkedList<>();
                List<Long> hasNotGenOrDispatchIds = new LinkedList<>();
                StringBuilder confirmDisableTip = new StringBuilder();
                bill2IdAndName.forEach((billType, idAndName) -> {
                    if (hasGenOrDispatchRule.contains(billType)) {
                        hasGenOrDispatchIds.add(idAndName.item1);
                        confirmDisableTip.append("“").append(idAndName.item2).append("”");
                    } else {
                        hasNotGenOrDispatchIds.add(idAndName.item1);
                    }
                });
                // 先禁用未关联的数据
                if (!hasNotGenOrDispatchIds.isEmpty()) {
                    FahRegBillDao.updateEnable(hasNotGenOrDispatchIds, "0");
                    BillList billList = (BillList) this.getControl("billlistap");
                    billList.refresh();
                }

                if (!hasGenOrDispatchIds.isEmpty()) {
                    // 已经关联的弹框提醒
                    this.getPageCache().put(DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK_ID,
                            FahSerializeHelper.getInstance().toJSONString(hasGenOrDispatchIds));
                    this.getView().showConfirm(String.format(ResManager.loadKDString("来源单据%s已创建事件规则或事件分流规则，确认禁用？", "FahRegBillList_2", "fi-ai-formplugin"), confirmDisableTip),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener(DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK, this));
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes on this dialog disables; a missing, empty or empty-list cache entry makes it
        // return without any update.
        if (DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String idsStr = this.getPageCache().get(DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK_ID);
            if(idsStr == null || idsStr.isEmpty()){
                return;
            }
            // The cached JSON is parsed back into a LinkedList of ids, which is passed straight to
            // updateEnable.
            List ids = FahSerializeHelper.getInstance().parse(idsStr, LinkedList.class);
            if (ids.isEmpty()) {
                return;
            }
            FahRegBillDao.updateEnable(ids, "0");
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("禁用成功。", "FahRegBillList_3", "fi-ai-formplugin")));
            BillList billList = (BillList) this.getControl("billlistap");
            billList.refresh();
        } else if (DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK.equals(callBackId)
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            // Cancel drops the pending ids, so a later Yes on a new dialog cannot pick up this
            // stale list.
            this.getPageCache().remove(DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK_ID);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the default provider so that each fetched page is rewritten in place: stored field
        // keys become display names before the grid sees them.
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                if(data.isEmpty()){
                    return data;
                }
                for(int i = 0; i < data.size(); i++){
                    DynamicObject row = (DynamicObject) data.get(i);
                    String srcBill = ((DynamicObject)row.get("srcbilltype")).getString("number");
                    String orgField = row.getString("srcbillorgfield");
                    // The raw status field key is read before the step at 381 overwrites it,
                    // because getSrcBillStatusName needs the key, not its display name.
                    String statusField = row.getString("srcbillstatusfield");
                    String dateField = row.getString("keyfieldentry.srcbilldatefieldnum");
                    String statusKeys = row.getString("keyfieldentry.srcbillstatusval");
                    String vchWBField = row.getString("keyfieldentry.evtstatusfieldnum");
                    row.set("srcbillorgfield", getFieldName(srcBill, orgField));
                    row.set("srcbillstatusfield", getFieldName(srcBill, statusField));
                    row.set("keyfieldentry.srcbilldatefieldnum", getFieldName(srcBill, dateField));
                    // For example, a status field "billstatus" with a status value "C" becomes the
                    // name of the combo item whose value matches "C".
                    row.set("keyfieldentry.srcbillstatusval", getSrcBillStatusName(srcBill, statusKeys, statusField));
                    row.set("keyfieldentry.evtstatusfieldnum", getFieldName(srcBill, vchWBField));
                }
                return data;
            }
        });
    }

    /**
     * Returns "" for an empty bill number, an unknown bill, an empty key, or a key the bill does not have.
     * getAllFields also covers entry fields, so entry-level keys resolve here as well.
     */
    private String getFieldName(String sourceBill, String fieldKey) {
        if (sourceBill == null || sourceBill.isEmpty()) {
            return "";
        }
        if (fieldKey == null || fieldKey.isEmpty()) {
            return "";
        }
        MainEntityType srcBillType = MetadataServiceHelper.getDataEntityType(sourceBill);
        if (srcBillType == null) {
            return "";
        }
        srcBillType.getDisplayName().getLocaleValue();
        Map<String,IDataEntityProperty> allFields = srcBillType.getAllFields();
        if(!allFields.containsKey(fieldKey)){
            return "";
        }else{
            return allFields.get(fieldKey).getDisplayName().getLocaleValue();
        }
    }

    /**
     * For a ComboProp, the first item whose value equals statusKey, ignoring case, supplies the
     * name. For a BooleanProp, "1" maps to 是 and "0" to 否. Any other key, a missing property or a
     * blank input returns "".
     */
    private String getSrcBillStatusName(String sourceBill, String statusKey, String statusField) {
        if (sourceBill == null || sourceBill.isEmpty()) {
            return "";
        }
        if (statusKey == null || statusKey.isEmpty()) {
            return "";
        }
        MainEntityType billMainType = MetadataServiceHelper.getDataEntityType(sourceBill);
        if (billMainType == null) {
            return "";
        }
        DynamicProperty property = billMainType.getProperty(statusField);
        if(property == null){
            return "";
        }
        String statusName = "";
        if (property instanceof ComboProp) {
            ComboProp prop = (ComboProp) property;
            for (ValueMapItem item : prop.getComboItems()) {
                if(statusKey.equalsIgnoreCase(item.getValue())){
                    statusName = item.getName().toString();
                    break;
                }
            }
        } else if (property instanceof BooleanProp) {
            if("1".equals(statusKey)){
                statusName = ResManager.loadKDString("是", "FahRegBillList_4", "fi-ai-formplugin");
            } else if("0".equals(statusKey)){
                statusName = ResManager.loadKDString("否", "FahRegBillList_5", "fi-ai-formplugin");
            }
        }
        return statusName;
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        String fieldName = beforeFilterF7SelectEvent.getFieldName();
        // Repeats the restrictions in filterColumnSetFilter, so both filter entry points offer the
        // same source bill types and apps.
        if (fieldName.startsWith("srcbilltype")) {
            QFilter modeltypeQfilter = new QFilter("modeltype", QCP.equals, "BillFormModel");
            QFilter voucherQfilter = new QFilter("voucher", QCP.equals, CheckBoxEnum.TRUE.getValue());
            QFilter appFilter = new QFilter("bizappid.deploystatus", QCP.equals, "2");
            beforeFilterF7SelectEvent.addCustomQFilter(modeltypeQfilter);
            beforeFilterF7SelectEvent.addCustomQFilter(voucherQfilter);
            beforeFilterF7SelectEvent.addCustomQFilter(appFilter);
        } else if (fieldName.startsWith("srcapp")) {
            QFilter appFilter = new QFilter("deploystatus", QCP.equals, "2");
            beforeFilterF7SelectEvent.addCustomQFilter(appFilter);
        }
    }
}
