/*
 * Backs the business event list ("ai_event"): it checks the license when data is created, gives
 * the org and event-class filters their defaults, rewrites event-class id filters into event-class
 * number filters, and hides uncommitted rows. It also swaps in its own list data provider,
 * recomputes the has-voucher flag for the selected rows, opens related forms from hyperlinks and
 * refreshes the list after recalibration or delete. Two page-cache entries carry state between
 * calls: "orglist" holds the permitted org ids written by getOrgComboItems and read by
 * filterContainerInit, and PAGEID holds a map from event class id to the page already opened for
 * it.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.enums.EventPagingEnum;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.TraceSingleVoucherUtil;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.dao.biz.ExtDataQueryHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.sqlbuilder.qfilters.FahQFilterBuilder;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.StringUtils;

public class AiEventList extends AbstractListPlugin {
    /**
     * Algo key passed to every queryDataSet call against ai_daptracker in beforeItemClick.
     */
    private final static String algoKey = "kd.fi.ai.formplugin.AiEventList";
    private final static String SYSTEM_TYPE = "fi-ai-formplugin";
    /**
     * Page-cache key for the Base64-serialized map from event class id to the page id of the model
     * form opened for it.
     */
    private final static String PAGEID = "pageid";

    /**
     * Toolbar item key that triggers the has-voucher recomputation in beforeItemClick.
     */
    private final static String TB_HISTORY_DATA_UPGRADE = "tbhisdataupgrade";

    private final static String BILL_LIST_AP = "billlistap";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The view is passed so the license check can notify the user on this list; no result is
        // used here.
        LicenseUtil.checkFahLicenseWithTips(this.getView());
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Any filter column whose field starts with "eventclass" only offers classes with
        // appversion 0, or appversion 1 that are also the latest version. So an old class with
        // appversion 0 always appears, while a class with appversion 1 and latestversion 0 is
        // hidden.
        if (null != args.getFieldName() && args.getFieldName().startsWith("eventclass")) {
            QFilter qf = new QFilter("appversion", "=", "0");
            qf.or(new QFilter("appversion", "=", "1").and("latestversion", "=", "1"));
            args.addCustomQFilter(qf);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 凭证模板预览打开时不设置默认值
        ListShowParameter showParameter = (ListShowParameter) getView().getFormShowParameter();
        // A lookup opened with isVchTemplatePreView set to "true" keeps its filters as passed in,
        // with no defaults applied.
        if (showParameter.isLookUp() && "true".equals(showParameter.getCustomParam("isVchTemplatePreView"))) {
            return;
        }
        // 方案界面初始化设置
        List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
        Iterator<FilterColumn> iterator = listFilterColumns.iterator();
        FilterColumn filterColumn;
        while (iterator.hasNext()) {
            filterColumn = iterator.next();

            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "org.name" :
                    // 设置会计组织组合默认值，该默认值对应RequestContext总Org默认值，若无对应权限则默认为有权限组织第一个
                    // 业务组织默认
                    long bussOrg = RequestContext.get().getOrgId();// 获取会话业务组织
                    // 获取有权限的业务组织列表
                    List<ComboItem> comboItems = getOrgComboItems();
                    // getOrgComboItems returns null when the user has permission on all orgs, so
                    // the session org stays the default. A non-empty list means access is limited.
                    // Each call also rewrites "orglist" in the page cache.
                    if (comboItems != null && comboItems.size() > 0) {
                        commFilter.setComboItems(getOrgComboItems());
                        // "orglist" is JSON, so ids come back as generic Numbers and must be
                        // widened to long before they are compared with the session org.
                        Set<Long> orgIds = ((List<?>) SerializationUtils.fromJsonString(getPageCache().get("orglist"), List.class)).stream().map(o -> ((Number) o).longValue()).collect(Collectors.toSet());
                        if (!orgIds.contains(bussOrg)) {
                            bussOrg = Long.parseLong(comboItems.get(0).getValue()); // 有权限业务组织不含缺省业务组织，这里选第一个
                        }
                    }else if (comboItems != null && comboItems.size() == 0){
                        // The permission is limited but no org is permitted, so the default
                        // becomes 0, which matches no real org.
                        bussOrg = 0;
                    }
                    // Stored as text because filter default values are strings, for example 100
                    // becomes "100".
                    commFilter.setDefaultValue(String.valueOf(bussOrg));
                    break;
                case "eventclass.number" : //单据类型默认为第一个,满足初始界面默认字段选择
                    // With no combo items, control falls through to default and this column gets
                    // no default value.
                    if (null != commFilter.getComboItems() && !commFilter.getComboItems().isEmpty()) {
                        commFilter.setDefaultValue(((ComboItem) commFilter.getComboItems().get(0)).getValue());
                        break;
                    }
                default :
                    break;
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The list filters on eventclass.id, but here each such condition, top-level or nested, is
        // rewritten to match on eventclass.number. For example "eventclass.id = 100" becomes
        // "eventclass.number in" the numbers found for id 100.
        List<QFilter> qFilters = e.getQFilters();
        for (QFilter qFilter : qFilters) {
            // 处理嵌套过滤条件
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest next : nests) {
                QFilter nestFilter = next.getFilter();
                // Checked before the value is replaced, because transCP needs to know whether the
                // original value was empty.
                boolean isQEmptyValue = nestFilter.getValue() instanceof QEmptyValue;
                if ("eventclass.id".equals(nestFilter.getProperty())) {
                    Object value = transValue(nestFilter.getValue());
                    // A null or empty lookup result leaves the id condition unchanged rather than
                    // turning it into a filter on no numbers.
                    if (value == null || (value instanceof Collection && CollectionUtils.isEmpty((Collection) value))) {
                        // 未查到对应编码时保留原条件
                        continue;
                    }
                    // Property, operator and value must all change together, since the value is
                    // now a number list and "=" must become "in".
                    nestFilter.__setProperty("eventclass.number");
                    nestFilter.__setCP(transCP(nestFilter.getCP(), isQEmptyValue));
                    nestFilter.__setValue(value);
                }
            }

            boolean isQEmptyValue = qFilter.getValue() instanceof QEmptyValue;
            if ("eventclass.id".equals(qFilter.getProperty())) {
                Object value = transValue(qFilter.getValue());
                if (value == null || (value instanceof Collection && CollectionUtils.isEmpty((Collection) value))) {
                    // 未查到对应编码时保留原条件
                    continue;
                }
                qFilter.__setProperty("eventclass.number");
                qFilter.__setCP(transCP(qFilter.getCP(), isQEmptyValue));
                qFilter.__setValue(value);
            }
        }
        // 过滤未提交的数据
        e.getQFilters().add(new QFilter("paging", "!=", EventPagingEnum.NO_COMMIT.getStatus()));

        // 合并重复的过滤条件
        FahQFilterBuilder.mergeDuplicateFilters(e.getQFilters());
    }

    /**
     * 转换id为number
     */
    private Object transValue(Object value) {
        // A single Long is wrapped in a one-item list, so every branch queries numbers from a
        // collection.
        if (value instanceof Long) {
            return DataModelDaoImpl.queryDataModelNumberCommon(Collections.singletonList(value));
        } else if (value instanceof Collection) {
            return DataModelDaoImpl.queryDataModelNumberCommon((Collection) value);
        } else if (null != value && value.getClass().isArray()) {
            // An array value must be a Long[]; an array of any other type throws
            // ClassCastException at this cast.
            return DataModelDaoImpl.queryDataModelNumberCommon(Arrays.asList((Long[]) value));
        }
        // Other values come back unchanged, including null and QEmptyValue. setFilter then keeps a
        // null as the original condition, while a QEmptyValue is kept as the value under the
        // number property.
        return value;
    }

    /**
     * 根据原条件，转换过滤规则
     */
    private String transCP(String cp, boolean isQEmptyValue) {
        // An empty-value condition keeps its operator, because its value is not replaced by a list
        // of numbers.
        if (isQEmptyValue) {
            return cp;
        }
        String newCp;
        // The new value is a collection, so equality operators become set operators: "=" becomes
        // "in", and "!=" or "<>" become "not in". "like" and every other operator pass through
        // unchanged.
        switch (cp) {
            case "=" :
                newCp = "in";
                break;
            case "!=" :
            case "<>" :
                newCp = "not in";
                break;
            case "like" :
                newCp = "like";
                break;
            default :
                newCp = cp;
        }
        return newCp;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Recomputes the has-voucher flag of the selected events from ai_daptracker, where a row
        // with a non-zero voucherid for an event's bill type and id counts as having a voucher.
        if (TB_HISTORY_DATA_UPGRADE.equals(itemKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Nothing is queried or updated when no rows are selected.
            if (selectedRows.isEmpty()) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请至少选择一行数据。", "AiEventList_6", SYSTEM_TYPE, new Object[0]));
            } else {
                // 查询dap当中是否存在凭证
                List<Long> eventIds = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue())
                        .collect(Collectors.toList());
                Set<Long> hasVchIds = new HashSet<>();
                // Tracker rows are matched on bill type number and source bill id together, so the
                // ids are queried once per bill type group.
                Map<String, List<Long>> groupByBillType = ExtDataQueryHelper.groupByBillType(eventIds);
                for (Map.Entry<String, List<Long>> group : groupByBillType.entrySet()) {
                    List<Long> ids = group.getValue();
                    QFilter billTypeNumFilter = new QFilter("billtype.number", "=", group.getKey());
                    // A group with more than 1998 ids is queried in batches built by splitbatch
                    // with size 999, keeping each IN list bounded. Smaller groups go out in one
                    // query.
                    if (ids.size() > 1998) {
                        List<List<Long>> partition =
                                DapBuildVoucherCommonUtil.splitbatch(ids, 999);
                        for (List<Long> prtIds : partition) {
                            QFilter srcBillIdFilter = new QFilter("sourcebillid", "in", prtIds);
                            DataSet rows = QueryServiceHelper.queryDataSet(algoKey, "ai_daptracker",
                                    "voucherid,sourcebillid", new QFilter[]{billTypeNumFilter, srcBillIdFilter}, null);
                            // try-with-resources closes each DataSet after iteration, even if
                            // reading a row fails.
                            try (DataSet ignored = rows) {
                                for (Row row : rows) {
                                    // A tracker row whose voucherid is 0 does not mark its event.
                                    // Several rows for one event collapse in the set.
                                    if (row.getLong("voucherid") != 0) {
                                        hasVchIds.add(row.getLong("sourcebillid"));
                                    }
                                }
                            }
                        }
                    } else {
                        QFilter srcBillIdFilter = new QFilter("sourcebillid", "in", ids);
                        DataSet rows = QueryServiceHelper.queryDataSet(algoKey, "ai_daptracker",
                                "voucherid,sourcebillid", new QFilter[]{billTypeNumFilter, srcBillIdFilter}, null);
                        try (DataSet ignored = rows) {
                            for (Row row : rows) {
                                if (row.getLong("voucherid") != 0) {
                                    hasVchIds.add(row.getLong("sourcebillid"));
                                }
                            }
                        }
                    }
                }
                // 将查出来的eventid有有对应凭证改成true
                AiEventUtil.updateHasVoucher(new ArrayList<>(hasVchIds), true);
                // 将不在查出来的eventid集合中的改为false
                List<Long> notHasVoucherIds =
                        eventIds.stream().filter(id -> !hasVchIds.contains(id)).collect(Collectors.toList());
                // Every selected event is written exactly once, either true or false. For example,
                // if 1, 2 and 3 are selected and only 2 has a tracker voucher, then 2 is set true
                // and 1 and 3 are set false.
                AiEventUtil.updateHasVoucher(notHasVoucherIds, false);
                ((BillList) this.getControl(BILL_LIST_AP)).refresh();
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Rows for this list are supplied by AiEventListProvider instead of the default provider.
        args.setListDataProvider(new AiEventListProvider());
    }

    /**
     * 单据列表上的中的超链接点击事件
     *
     * @param args HyperLinkClickArgs
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // 业务事件列表单据ID
        BillList billList = this.getControl("BillListAp");
        // The key of the current row is cast to Long further down, so event primary keys must be
        // Long.
        Object primaryKey = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
        if ("vounchernumber".equals(hyperClick.getFieldName())) {
            // Cancelling stops the platform's default hyperlink handling, so only the voucher
            // navigation below runs.
            args.setCancel(true);
            // 获取行对应的凭证ID
            DynamicObjectCollection dyns = AiEventUtil.queryDapRelationById(((Long) primaryKey));
            // An event with no DAP relation rows has no voucher to show, so an error is shown
            // instead.
            if (dyns == null || dyns.isEmpty()) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("凭证不存在。", "AiEventList_1", SYSTEM_TYPE, new Object[0]));
                return;
            }
            // A single relation opens that voucher directly with its own org. Several relations
            // open the gl_voucher list, link-queried on the distinct voucher ids.
            if (dyns.size() == 1) {
                TraceSingleVoucherUtil.showVoucher(dyns.get(0).getLong("voucherid"), dyns.get(0).getLong("org"), this.getView());
            } else {
                Set<Long> voucherids = new HashSet<>(dyns.size());
                for (DynamicObject o : dyns) {
                    voucherids.add(o.getLong("voucherid"));
                }
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("gl_voucher");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                for (Long pkid : voucherids) {
                    showParameter.addLinkQueryPkId(pkid);
                }
                // 组织和账簿过滤置空
                showParameter.getCustomParams().put("org", "");
                showParameter.getCustomParams().put("booktype", "");
                this.getView().showForm(showParameter);
            }
        } else if ("bizvoucherid".equals(hyperClick.getFieldName())) {
            args.setCancel(true);
            List<QFilter> filters = new ArrayList<>();
            // The business voucher is found by its source bill form "ai_event" together with this
            // event's id.
            filters.add(new QFilter("fsourcebill.number", "=", "ai_event"));
            filters.add(new QFilter("sourcebillid", "=", primaryKey));
            DynamicObject dyn =
                    BusinessDataServiceHelper.loadSingleFromCache("ai_bizvoucher", filters.toArray(new QFilter[0]));
            // 跳转业务凭证界面
            if (dyn == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("业务凭证不存在。", "AiEventList_2", SYSTEM_TYPE, new Object[0]));
                return;
            }
            BillShowParameter bizvou = new BillShowParameter();
            bizvou.setFormId("ai_bizvoucher"); // 业务凭证
            bizvou.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bizvou.setPkId(dyn.getPkValue());
            // The business voucher opens in edit status, not view status.
            bizvou.setStatus(OperationStatus.EDIT);
            this.getView().showForm(bizvou);
        } else if ("number".equals(hyperClick.getFieldName())) {
            // 跳转业务事件详情界面
            DynamicObject event = QueryServiceHelper.queryOne("ai_event", "eventclass.id,eventclass.number,eventclass.appversion",
                    new QFilter("id", "=", primaryKey).toArray());
            // 是否是新应用
            if (null != event && String.valueOf(AppVersionEnum.NEW_APP.getCode()).equals(event.getString("eventclass.appversion"))) {
                args.setCancel(true);
                // 是否校验license
                if (!LicenseUtil.hasFahLicense()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("没有会计事件库模块许可，请先购买许可。", "AiEventList_5", SYSTEM_TYPE, new Object[0]));
                    return;
                }
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(primaryKey);
                // The detail form id is derived from the event class number. The class id goes
                // along as "modelId", and "showError" is set to "true".
                showParameter.setFormId(DataModelDaoImpl.getMetaEntityNumber(event.getString("eventclass.number")));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setCustomParam("modelId", event.getLong("eventclass.id"));
                showParameter.setCustomParam("showError", "true");
                this.getView().showForm(showParameter);
            }
        }else if("versionnum".equals(hyperClick.getFieldName())){
            // 点击版本号跳转事件模型
            DynamicObject event = QueryServiceHelper.queryOne("ai_event", "eventclass.id eventclass,eventclass.appversion",
                    new QFilter("id", "=", primaryKey).toArray());
            // When no event row is found, nothing is cancelled and the default handling proceeds.
            if(null != event){
                args.setCancel(true);
                BillShowParameter showParameter = new BillShowParameter();
                // 同一模型复用已打开页面的PAGEID
                Map<Object, String> pageIdMap = getPageId();
                // Read through the alias "eventclass" given to eventclass.id in the select list
                // above.
                Object eventClassId = event.getLong("eventclass");
                String pageId = pageIdMap.get(eventClassId);
                if (!StringUtils.isEmpty(pageId)) {
                    // 该页面仍存在时才复用其PAGEID
                    IFormView sessionIView = getView().getViewNoPlugin(pageId);
                    if(null != sessionIView){
                        showParameter.setPageId(pageId);
                    }
                }
                // 是否是新应用
                if (String.valueOf(AppVersionEnum.NEW_APP.getCode()).equals(event.getString("eventclass.appversion"))) {
                    showParameter.setFormId("fah_ext_datamodel");
                    showParameter.setCustomParam("id", event.getLong("eventclass"));
                }else{
                    showParameter.setPkId(event.getLong("eventclass"));
                    showParameter.setFormId("ai_eventclass");
                }
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
                // The page id actually used is read back after showForm and recorded. The map came
                // from deserialization, so it must be written back to the cache to persist.
                pageIdMap.put(eventClassId, showParameter.getPageId());
                cachePageId(pageIdMap);
            }
        }


    }

    /**
     * 【模型-事件】获取单据pageid
     */
    private Map<Object, String> getPageId() {
        Map<Object, String> pageIdMap;
        // With no cached entry, an empty map is stored at once, so later calls always find one to
        // deserialize.
        if (!StringUtils.isEmpty(getPageCache().get(PAGEID))) {
            pageIdMap = (Map<Object, String>) SerializationUtils.deSerializeFromBase64(getPageCache().get(PAGEID));
        } else {
            pageIdMap = new HashMap<>();
            cachePageId(pageIdMap);
        }
        return pageIdMap;
    }

    /**
     * 【模型-事件】PAGEID缓存
     */
    private void cachePageId(Map<Object, String> pageIdMap) {
        getPageCache().put(PAGEID, SerializationUtils.serializeToBase64(pageIdMap));
    }

    private List<ComboItem> getOrgComboItems() {
        // Permissions are resolved against the "iep" app, for the view permission on "ai_event" of
        // the current user.
        String appId = AppMetadataCache.getAppInfo("iep").getId();
        // 查询有权限的业务组织，拥有全部组织权限时返回null
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(
            Long.parseLong(RequestContext.get().getUserId()), appId, "ai_event",
            PermissonType.VIEW.getPermId());
        // Returns null when the user has all-org permission. Otherwise it returns one item per
        // permitted org, with the name as caption and the id text as value.
        if (!permOrgRs.hasAllOrgPerm()) {
            DynamicObjectCollection dyns = QueryServiceHelper.query("bos_org", "id,name",
                new QFilter("id", "in", permOrgRs.getHasPermOrgs()).toArray());
            List<ComboItem> comboItems = new ArrayList<>(dyns.size());
            List<Long> orgIds = new ArrayList<>(dyns.size());
            for (DynamicObject dyn : dyns) {
                ComboItem c = new ComboItem();
                c.setCaption(new LocaleString(dyn.getString("name")));
                c.setValue(dyn.getString("id"));
                orgIds.add(dyn.getLong("id"));
                comboItems.add(c);
            }
            // Saves the permitted ids as JSON for filterContainerInit, which reads them right
            // after this call. An empty result stores an empty list.
            getPageCache().put("orglist", SerializationUtils.toJsonString(orgIds));
            return comboItems;
        } else {
            return null;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // The list is refreshed after either operation whatever its outcome. The success message
        // appears only when a result exists and reports success.
        if ("recalibration".equals(key) || "delete".equals(key)) {
            this.getView().invokeOperation("refresh");
            OperationResult result = args.getOperationResult();
            if (result != null && result.isSuccess()) {
                if ("recalibration".equals(key)) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("重新校验成功。", "AiEventList_3", SYSTEM_TYPE, new Object[0]));
                } else {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("删除成功。", "AiEventList_4", SYSTEM_TYPE, new Object[0]));
                }
            }
        }
    }

}
