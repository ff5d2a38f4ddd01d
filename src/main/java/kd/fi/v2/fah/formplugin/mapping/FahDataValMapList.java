/*
 * Runs a tree list of mapping records. It guards the group tree's new, edit and delete buttons by
 * node level and limits organization pickers and filters to organizations the user may act on. It
 * also drives Excel import, import-log viewing and single-record export. The page cache key
 * "orgid" is shared state: filterContainerInit seeds it from the request's organization, setFilter
 * rewrites it from the main-organization filter, and beforeDoOperation reads it before allowing
 * "new". upload opens a modal progress form, and closedCallBack reports that form's result when it
 * closes.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.FahImportLogDao;
import kd.fi.v2.fah.util.FahFlexExportUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 核算插件的列表插件
 */
public class FahDataValMapList extends AbstractTreeListPlugin implements UploadListener, BeforeFilterF7SelectListener {

    /**
     * Operation key that shares the export branch of beforeDoOperation; it differs only in passing
     * false as the export helper's last argument.
     */
    private static final String DOWNLOAD_TEMPLATE = "downloadtemplate";

    private static final String EXPORT = "export";

    //查看导入日志
    private static final String BTN_VIEW_IMPORTLOG = "btnviewimportlog";
    // 根节点id
    private static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    // 新增
    private static final String BTN_NEW = "btnnew";

    // 编辑
    private static final String BTN_EDIT = "btnedit";

    // 删除
    private static final String BTN_DEL = "btndel";

    @Override
    public void initialize() {
        super.initialize();
        // Each tree node shows its name followed by its code in parentheses, e.g. "Sales (S01)".
        this.getTreeModel().setTextFormat("{name} ({code})");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //文件上传的监听列表
        Toolbar toolbarAp = this.getControl("toolbarap");
        // Registering here is what makes upload() run when a file is uploaded from the toolbar.
        toolbarAp.addUploadListener(this);
        // Clicks on these three keys reach beforeClick only because they are registered here.
        this.addClickListeners(new String[]{BTN_NEW, BTN_EDIT, BTN_DEL});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        final String KEY_NAME = ((Control)evt.getSource()).getKey();
        final TreeView treeview = (TreeView)this.getView().getControl("treeview");
        final Map<String,Object> treeNode = treeview.getTreeState().getFocusNode();
        // Tree level is read from ids. The root's id is ROOT_ID, first-level groups have ROOT_ID
        // as parentid, and deeper nodes have some other parentid. New is allowed only when the
        // focused node is a first-level group, so a new group always lands at the second level.
        if (BTN_NEW.equals(KEY_NAME)) {
            //  只能新增二级分组
            if (ROOT_ID.equals(treeNode.get("id"))){
                this.getView().showTipNotification(ResManager.loadKDString("一级分组为系统预置的映射用途分类，不能手工新增，请在一级分组下新增二级分组。", "FahDataValMapList_0", "fi-ai-formplugin",new Object[0]));
                evt.setCancel(true);
            }else if(!ROOT_ID.equals(treeNode.get("parentid"))) {
                this.getView().showTipNotification(ResManager.loadKDString("不能新增三级分组。", "FahDataValMapList_9", "fi-ai-formplugin",new Object[0]));
                evt.setCancel(true);
            }
        } else if (BTN_DEL.equals(KEY_NAME)) {
            //  一级分组不能删除
            if (ROOT_ID.equals(treeNode.get("parentid"))) {
                this.getView().showTipNotification(ResManager.loadKDString("一级分组为系统预置的映射用途分类，不能删除。", "FahDataValMapList_10", "fi-ai-formplugin",new Object[0]));
                evt.setCancel(true);
            } else {
                // 根节点不能删
                if (ROOT_ID.equals(treeNode.get("id"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "FahDataValMapList_15", "fi-ai-formplugin", new Object[0]));
                    evt.setCancel(true);
                } else if (QueryServiceHelper.exists("fah_valmap_typenew", new QFilter[]{new QFilter("group", "=", Long.parseLong(treeNode.get("id").toString()))})) {
                //  如果下面维护了对应的数据，不允许删除
                    this.getView().showTipNotification(ResManager.loadKDString("该分组下已维护业财数据映射，不能删除。", "FahDataValMapList_14", "fi-ai-formplugin",new Object[0]));
                    evt.setCancel(true);
                }
            }
        } else if (BTN_EDIT.equals(KEY_NAME)) {
            // Only first-level groups are protected from editing; the root and second-level groups
            // pass through.
            if (ROOT_ID.equals(treeNode.get("parentid"))) {
                this.getView().showTipNotification(ResManager.loadKDString("一级分组为系统预置的映射用途分类，不能修改。", "FahDataValMapList_11", "fi-ai-formplugin",new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * With all-organization permission for the NEW permission item, no filter is added and every
     * organization can be picked; otherwise the picker is limited to the ids of permitted
     * organizations.
     */
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        String field = evt.getFieldName();
        if ("org".equals(field)) {
           BeforeFilterF7SelectEvent f7Args = evt;
            HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "2FMS=8GUFGGN", "fah_valmap_typenew", PermissonType.NEW.getPermId());
            if (!permOrgRs.hasAllOrgPerm()) {
                List<Long> idList = permOrgRs.getHasPermOrgs();
                 f7Args.getQfilters().add(new QFilter("id", "in", idList));
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Applies the same permitted-organization limit to the "org.number" filter column that
        // beforeF7Select applies to the "org" picker.
        if (null != args.getFieldName() &&"org.number".equals(args.getFieldName())) {
            HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "2FMS=8GUFGGN", "fah_valmap_typenew", PermissonType.NEW.getPermId());
            if (!permOrgRs.hasAllOrgPerm()) {
                List<Long> idList = permOrgRs.getHasPermOrgs();
                QFilter orgFilter = new QFilter("id", "in", idList);
                args.addCustomQFilter(orgFilter);
            }
        }
    }

    public void upload(UploadEvent evt) {
       //只有导入权限的用户才能导入业财数据映射自己有组织权限的数据
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "2FMS=8GUFGGN", "fah_valmap_typenew", "4730fc9f000003ae");
        //true表示拥有所有组织权限
        if (null == result || !result.hasAllOrgPerm() && result.getHasPermOrgs().isEmpty()) {
            String billName = EntityMetadataCache.getDataEntityType("fah_valmap_typenew").getDisplayName().toString();
            String msg = String.format(ResManager.loadKDString("无“%1$s”的“导入”权限，请联系管理员。", "FahDataValMapList_1", "fi-ai-formplugin",new Object[0]), billName);
            this.getView().showErrorNotification(msg);
            evt.setCancel(true);
            return;
        }

        // Only the first uploaded URL is processed; an empty array does nothing.
        final Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            final String url = (String) urls[0];
            // The extension runs from the last dot and is compared case-sensitively, so "map.xlsx"
            // passes but "map.XLSX" is rejected.
            final String extStr = url.substring(url.lastIndexOf("."));
            if (!".xls".equals(extStr) && !".xlsx".equals(extStr)) {
                throw new KDBizException(ResManager.loadKDString("文件格式错误，必须为xls或xlsx文件。", "FahDataValMapList_3", "fi-ai-formplugin",new Object[0]));
            } else {
                //显示
                final Long batchId = FahImportLogDao.genGlobalLongId();
                final FormShowParameter param = new FormShowParameter();
                param.setFormId("fah_progress_valmap_ip");
                param.setCustomParam("taskId", batchId);
                param.setCustomParam("billFormId", ((ListView) this.getView()).getBillFormId());
                param.setCustomParam("url", url);
                param.getOpenStyle().setShowType(ShowType.Modal);
                // This action id must match the one checked in closedCallBack, or the import
                // result is never reported.
                param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_progress_valmap_ip"));
                this.getView().showForm(param);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        if ("fah_progress_valmap_ip".equalsIgnoreCase(actionId)) {
            final Object returnData = closedCallBackEvent.getReturnData();
            // If the progress form returns no data, no message is shown.
            if (null != returnData) {
                final Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                final Object success = returnDataMap.get("success");
                // Only a Boolean TRUE counts as success; a missing value or the string "true"
                // falls into the failure branch.
                if (Boolean.TRUE.equals(success)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "FahDataValMapList_4", "fi-ai-formplugin",new Object[0]));
                } else {
                    // 提示导入失败的错误信息
                    final String errMsg = (String) returnDataMap.get("errMsg");
                    if (StringUtils.isNotEmpty(errMsg)) {
                        this.getView().showErrorNotification(errMsg);
                    } else {
                        // A failure without an error message is reported as still in progress, and
                        // the user is pointed to the import log.
                        this.getView().showErrorNotification(ResManager.loadKDString("导入中，导入结果请稍候查看导入日志。", "FahDataValMapList_6", "fi-ai-formplugin",new Object[0]));
                    }
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        // Opens the import-log list in a new main tab, with this list's bill form id as
        // "sourcetype". Selected rows narrow it through "datatypeid", and only Long primary keys
        // are collected. With no selection, that parameter is not set at all.
        if (BTN_VIEW_IMPORTLOG.equals(itemKey)) {
            final IFormView view = this.getView();
            BillList billList = (BillList) view.getControl("billlistap");
            final ListSelectedRowCollection rows = billList.getSelectedRows();
            final ListShowParameter param = new ListShowParameter();
            param.setBillFormId("fah_flex_importlog");
            //在一个独立的列表框内打开
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //来源名称
            param.setCustomParam("sourcetype", ((ListView) this.getView()).getBillFormId());

            if (null != rows && !rows.isEmpty()) {
                final List<Long> dataTypeIds = new ArrayList<>(rows.size());
                for (ListSelectedRow row : rows) {
                    if (row.getPrimaryKeyValue() instanceof Long) {
                        dataTypeIds.add((Long) row.getPrimaryKeyValue());
                    }
                }
                param.setCustomParam("datatypeid", dataTypeIds);
            }
            this.getView().showForm(param);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        final List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        //1、获取用户组织
        for (FilterColumn orgCol : filterColumnList) {
            if (!"org.number".equals(orgCol.getFieldName())) {
                continue;
            }
            CommonFilterColumn orgColumn = (CommonFilterColumn) orgCol;
            // The default is set only while the cache holds no "orgid", so a later
            // re-initialisation keeps the organization the user chose. Caching it here lets
            // beforeDoOperation see an organization before any filter has been applied.
            if (StringUtils.isEmpty(getPageCache().get("orgid"))) {
                orgColumn.setDefaultValue(getDefaultOrgNumber());
                getPageCache().put("orgid", getDefaultOrgNumber());
            }
            break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Every filter whose property starts with "ownorg" is removed from the list and combined
        // with the others through and(). The combined condition is applied below to the
        // organization link entity rather than to this list.
        final Iterator<QFilter> iterator = e.getQFilters().iterator();
        QFilter ownOrgFilter = null;
        while (iterator.hasNext()) {
            final QFilter qFilter = iterator.next();
            final String property = qFilter.getProperty();
            if (property.startsWith("ownorg")) {
                if (ownOrgFilter == null) {
                    ownOrgFilter = qFilter;
                } else {
                    ownOrgFilter.and(qFilter);
                }
                iterator.remove();
            }
        }
        // 按主组织过滤条件记录当前选中的组织
        if (e.getMainOrgQFilter() != null) {
            // The filter value is cast straight to a list of longs.
            List<Long> orgIds = (List<Long>) e.getMainOrgQFilter().getValue();
            if (orgIds.isEmpty()) {
                getPageCache().put("orgid", getDefaultOrgNumber());
            } else if (orgIds.size() == 1) {
                getPageCache().put("orgid", String.valueOf(orgIds.get(0)));
            } else {
                getPageCache().put("orgid", "mul");
            }
        }
        //根据ownOrgFilter查出对应的映射类型，改为按id过滤
        if (null != ownOrgFilter) {
            // Looks up the "maptype" values of link rows that match the ownorg condition. The
            // HashSet drops duplicates, and the list is then filtered by those map-type ids
            // instead.
            final DynamicObjectCollection valMaps = QueryServiceHelper.query("fah_valmap_type_org", "maptype", new QFilter[]{ownOrgFilter});
            final HashSet<Long> valMapIdSet = new HashSet<>();
            valMaps.forEach(valMap -> valMapIdSet.add(valMap.getLong("maptype")));

            ownOrgFilter = new QFilter("id", "in", valMapIdSet);

            e.getQFilters().add(ownOrgFilter);
        }
    }

    /**
     * Returns the request context's organization id converted to a string. Both
     * filterContainerInit and the empty-selection case in setFilter use it.
     */
    private String getDefaultOrgNumber() {
        // 组织
        return ObjectConverterFactory.getString(RequestContext.get().getOrgId());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        IFormView view = this.getView();
        BillList billList = (BillList)view.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // "new" is cancelled when no organization is cached or several are cached ("mul"). It is
        // also cancelled when the focused node is a first-level group or has an empty parentid, as
        // the root does. So new records need one organization and a second-level group.
        if ("new".equals(operateKey)) {
            final TreeView treeview = (TreeView)this.getView().getControl("treeview");
            final Map<String,Object> treeNode = treeview.getTreeState().getFocusNode();
            if (this.getPageCache().get("orgid") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "FahDataValMapList_01", "fi-ai-formplugin",new Object[0]));
                args.setCancel(true);
            } else if ("mul".equals(this.getPageCache().get("orgid"))) {
                this.getView().showTipNotification(ResManager.loadKDString("新增时在常用条件中仅支持选择一个创建组织。", "FahDataValMapList_13", "fi-ai-formplugin",new Object[0]));
                args.setCancel(true);
            } else if (ROOT_ID.equals(treeNode.get("parentid")) || StringUtils.isEmpty(treeNode.get("parentid"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请在左树设置二级分组，在二级分组下新增映射。", "FahDataValMapList_12", "fi-ai-formplugin",new Object[0]));
                args.setCancel(true);
            }
        } else if (DOWNLOAD_TEMPLATE.equals(operateKey) || EXPORT.equals(operateKey)) {
            // Template download and export both need exactly one selected row, whose primary key
            // is cast to Long.
            if (rows.size() != 1) {
                view.showTipNotification(ResManager.loadKDString("仅支持选择一条数据执行。", "FahDataValMapList_8", "fi-ai-formplugin",new Object[0]));
                args.setCancel(true);
            } else {
                Long id = (Long) rows.get(0).getPrimaryKeyValue();
                // The last argument is true for export and false for the template; the returned
                // URL is then downloaded by the view.
                String url = FahFlexExportUtil.export(id, ((ListView)this.getView()).getBillFormId(), EXPORT.equals(operateKey));
                this.getView().download(url);
            }
        }

    }
}
