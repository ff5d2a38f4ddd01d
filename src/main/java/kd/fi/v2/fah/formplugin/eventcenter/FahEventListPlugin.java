/*
 * Drives the accounting event list (fah_event), which opens only when the user holds the event
 * library licence. setFilter always shows status "4" events only, and it also narrows to one
 * request when a "requestId" custom parameter is given. filterContainerInit drops audit and status
 * fields from the filter panels. Hyperlink clicks on source bill, rule, bill number and related
 * event open the matching record, using the focused row's id to query fah_event. A custom data
 * provider loads relateid and fills a "relate" column with the related event's bill number, and
 * the list reloads after any opened bill closes.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.utils.LicenseUtil;

/**
 * 事件列表
 */
public class FahEventListPlugin extends AbstractListPlugin implements ClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("generatexla","generategl");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 当页面被嵌入到容器时，隐藏genbizdimgrp和关闭按钮
        if(getView().getFormShowParameter().getCustomParam("isInContainer") != null){
            this.getView().setVisible(false,"genbizdimgrp");
            this.getView().setVisible(false,"tblclose");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // 方案过滤条件里不显示的字段
        List<FilterColumn> filterColumns = args.getSchemeFilterColumns();

        // Removal goes through the iterator, because removing from the list inside a for-each
        // would throw ConcurrentModificationException.
        Iterator<FilterColumn> iterator = filterColumns.listIterator();

        // Status, creator, modifier and auditor fields and their dates are removed from the scheme
        // filter fields.
        Set<String> noShowFieldNames = new HashSet<>();
        noShowFieldNames.add("billstatus");
        noShowFieldNames.add("createtime");
        noShowFieldNames.add("creator.number");
        noShowFieldNames.add("creator.name");
        noShowFieldNames.add("modifier.number");
        noShowFieldNames.add("modifier.name");
        noShowFieldNames.add("modifytime");
        noShowFieldNames.add("auditor.number");
        noShowFieldNames.add("auditor.name");
        noShowFieldNames.add("auditdate");

        while (iterator.hasNext()){
            FilterColumn filterColumn = iterator.next();
            if (noShowFieldNames.contains(filterColumn.getFieldName())) {
                iterator.remove();
            }
        }

        // 常用过滤条件里不显示的字段
        args.getCommonFilterColumns().removeIf(v -> "createtime".equals(v.getFieldName()));

        // 联查模式下清空常用过滤条件的默认值
        List<FilterColumn> holdFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : holdFilterColumns) {
            // When a requestId is passed, default values are cleared, so by default only the
            // requestid filter from setFilter narrows the list.
            if(getRequestId() != null){
                filterColumn.setDefaultValue(null);
            }
        }
    }

    /**
     * 单据列表超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
        String key = hyperClick.getFieldName();

        if ("sourcebillno".equals(key)) {
            //如果是点击了某个链接，就将args的取消操作置为true，LIST界面的超链不会执行自身的跳转逻辑了；
            args.setCancel(true);

            BillList billList = (BillList) this.getControl("BillListAp");
            BillShowParameter showParameter = new BillShowParameter();

            // The source bill type and id come from the focused event row. The bill type becomes
            // the form id, so the click opens that bill, view-only and marked as already
            // permitted, in a new main tab.
            DynamicObject event =  QueryServiceHelper.queryOne("fah_event", "src_billtype,src_billid",
                    new QFilter[]{new QFilter("id", "=" ,billList.getFocusRowPkId())});

            showParameter.setFormId(event.getString("src_billtype"));

            //设置打开方式为主页面标签页
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPkId(event.getLong("src_billid"));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);

        } else if ("rule_number".equals(key)) {
            args.setCancel(true);

            BillList billList = (BillList) this.getControl("BillListAp");

            // The alias "ruleid" lets the rule id be read back under that name, and it is passed
            // on as a string primary key.
            DynamicObject event =  QueryServiceHelper.queryOne("fah_event", "rule.id ruleid",
                    new QFilter[]{new QFilter("id", "=", billList.getFocusRowPkId())});

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("fah_evt_gen_rule");

            //设置打开方式为主页面标签页
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPkId(event.getString("ruleid"));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);

        } else if ("billno".equals(key)) {
            // The click is intercepted only in embedded mode. Otherwise the list's own hyperlink
            // navigation opens the bill.
            if(getView().getFormShowParameter().getCustomParam("isInContainer") != null){
                args.setCancel(true);

                ListShowParameter listshowParameter = (ListShowParameter) getView().getFormShowParameter();
                BillList billList = (BillList) this.getControl("BillListAp");
                BillShowParameter showParameter = new BillShowParameter();

                DynamicObject event =  QueryServiceHelper.queryOne("fah_event", "id",
                        new QFilter[]{new QFilter("id", "=" ,billList.getFocusRowPkId())});

                showParameter.setFormId("fah_event");
                showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                showParameter.setPkId(event.getLong("id"));
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setCustomParam("isInContainer", true);
                // The embedded flag and the opener's linked-query ids, as JSON, go along to the
                // event form opened in the same container.
                showParameter.setCustomParam("linkids", JSON.toJSONString(listshowParameter.getLinkQueryPkIdCollection()));

                this.getView().showForm(showParameter);
            }
        } else if ("relate".equals(key)) {
            // The relate column opens the event whose id is stored in the focused row's relateid.
            args.setCancel(true);
            BillShowParameter bill = new BillShowParameter();

            bill.setFormId("fah_event");
            BillList billList = (BillList) this.getControl("BillListAp");
            DynamicObject event = QueryServiceHelper.queryOne("fah_event", "relateid",
                    new QFilter[]{new QFilter("id", "=" ,billList.getFocusRowPkId())});
            bill.setPkId(event.getLong("relateid"));
            //设置打开方式为主页面标签页
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bill.setHasRight(true);
            this.getView().showForm(bill);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if("eventgenlines".equals(args.getOperateKey()) || "viewsubledger".equals(args.getOperateKey())
                 || "genbizdimgrp".equals(args.getOperateKey())){
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 单据关闭后刷新列表
     */
    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        super.billClosedCallBack(e);
        // Reloading after a bill closes makes edits made in that bill show in the list.
        reload();
    }

    /**
     * 创建List页面的数据提供器
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider so every page load goes through MyListDataProvider.
        args.setListDataProvider(new MyListDataProvider());
    }

    /**
     * 列表页面数据提供器
     */
    private static class MyListDataProvider extends ListDataProvider {
        /**
         * 设置加载哪些字段的数据项
         */
        @Override
        public void setListFields(List<ListField> keyFields) {
            // relateid is added to the loaded fields even when it is not a visible column, so
            // getData can read it from each row.
            ListField relateId = new ListField("relateid");
            relateId.setFieldName("relateid");
            keyFields.add(relateId);
            super.setListFields(keyFields);

        }

        /**
         * 准备数据，并填充关联事件的单据编号
         */
        @Override
        public DynamicObjectCollection getData(int startRow, int endRow) {

            DynamicObjectCollection rows = super.getData(startRow, endRow);

            // 为行数据添加relate字段
            rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("relate", String.class, ""));

            // Nonzero relate ids are gathered into a set so one query serves the whole page. For
            // example, relateid values 0, 101 and 101 give the set {101}: one query, both rows
            // with 101 get its billno, and the row with 0 keeps "".
            Set<Long> relateIds = new HashSet(16);
            for (DynamicObject row : rows) {
                long relateId = row.getLong("relateid");
                if (relateId != 0l) {
                    relateIds.add(relateId);
                }
            }
            DynamicObjectCollection datas = QueryServiceHelper.query("fah_event",
                    "id,billno",
                    new QFilter[]{
                            new QFilter("id", "in", relateIds)
                    });
            Map<Long, String> relateMap = new HashMap<>(16);
            datas.forEach(v -> relateMap.put(v.getLong("id"), v.getString("billno")));

            for (DynamicObject row : rows) {
                long relateId = row.getLong("relateid");
                // If the related event is not found, relateMap.get returns null and the cell is
                // set to null.
                if (relateId != 0) {
                    row.set("relate", relateMap.get(relateId));
                }
            }
            return rows;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        Long requestId = this.getRequestId();
        if (requestId != null) {
            // When given, requestId is matched with an "in" filter on a single value.
            e.getQFilters().add(new QFilter("requestid", "in", requestId));
        }
        // 只显示状态为4的事件
        e.getQFilters().add(new QFilter("status", "=", "4"));
    }

    private Long getRequestId() {
        Object requestId = this.getView().getFormShowParameter().getCustomParam("requestId");
        // The parameter must be a Long or absent; a value of any other type throws
        // ClassCastException here.
        return (Long) requestId;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Without the licence the open is cancelled with a message, and the base preOpenForm runs
        // only on the licensed path.
        if (!LicenseUtil.hasFahLicenseWithUser()) {
            String msg = ResManager.loadKDString("没有财务+供应链+制造分组中会计事件库应用许可，请联系管理员。","FahEventListPlugin_3","fi-ai-formplugin");
            e.setCancel(true);
            e.setCancelMessage(msg);
        }else {
            super.preOpenForm(e);
        }
    }
}
