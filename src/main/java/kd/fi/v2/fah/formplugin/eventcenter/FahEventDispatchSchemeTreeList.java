/*
 * Lists event dispatch schemes, with a left tree of registered bills grouped by cloud and app plus
 * an accounting event library node, and narrows the list to the selected node and the user's
 * permitted organizations. State is shared through the page cache: "Root" holds the serialized
 * tree, "baseInfo" maps tree keys to bill number lists, KEY_BILLNO holds the last clicked node id
 * and "createOrg" the creator organization taken from the filter panel. afterCreateNewData builds
 * and caches the tree and clicks the first node. treeNodeClick records that node, and setFilter
 * then turns it, the cached map and the org permissions into list filters. Toolbar enable and
 * disable, the new and delete operations, and the tree search all read these cache entries, so
 * they need the tree to have been built first.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.ai.enums.CheckBoxEnum;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.constant.FormBuilderConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.config.event.FahDispatchRuleDaoImpl;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.util.EventDispatchSchemeUtils;
import kd.fi.v2.fah.util.PermUtils;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.OperationLogUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 事件消息分流方案列表
 * 左侧树支持按照单据类型过滤<br/>
 * 右侧过滤支持按照事件源单据、创建组织等字段过滤<br/>
 */
public class FahEventDispatchSchemeTreeList extends AbstractTreeListPlugin implements BeforeFilterF7SelectListener {
    private static final String algoKey = FahEventDispatchSchemeTreeList.class.getName();

    /**
     * Control key of the scheme list, read by getSelectedRowPKs and afterBindData.
     */
    private static final String KEY_BILLLISTAP = "billlistap";
    private TreeView treev;
    /**
     * Id of the tree root; cloud nodes use it as parent id, and setFilter treats a click on it as
     * "all registered bills".
     */
    private String BILL_ROOT_ID = "1";
    /**
     * Page cache key under which treeNodeClick stores the id of the clicked tree node, which may
     * be the root, a cloud, an app or a bill node.
     */
    private static final String KEY_BILLNO = "number";

    @Override
    public void initialize() {
        super.initialize();
        TreeView fieldTree = this.getView().getControl("treeview");
        // Kept in a field because initTree and refreshList drive this control directly.
        this.treev = fieldTree;
        deprecatedStandardTips();
        setCommonFilter();
    }

    /**
     * 禁用左上方树节点查找框
     */
    private void deprecatedStandardTips() {

        // Both keys carry the page id, so the entries are per page.
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        // Stores a one-element list holding a blank TreeNode as the matched nodes and drops the
        // previous search text, per the method's own note on the standard tree search box.
        String s = SerializationUtils.toJsonString(Collections.singletonList(new TreeNode()));
        this.getPageCache().put(matchNodesCacheKey, s);
        this.getPageCache().remove(oldSearchTextCacheKey);
    }

    /**
     * 设置过滤条件
     */
    private void setCommonFilter() {
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // Two hooks: the private filterContainerInit fills the source bill combo, and this object
        // as F7 listener adds bill filters in beforeF7Select.
        filterContainer.addFilterContainerInitListener(this::filterContainerInit);
        filterContainer.addBeforeF7SelectListener(this);
    }

    /**
     * 过滤条件初始化监听
     *
     * @param event
     */
    private void filterContainerInit(FilterContainerInitEvent event) {
        List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            // Only the first common column whose field starts with "group" gets the combo items;
            // the break skips any later one.
            if (commonFilterColumn.getFieldName().startsWith("group")) {
                CommonFilterColumn column = (CommonFilterColumn) commonFilterColumn;
                column.setComboItems(getSourceBillComboList());
                break;
            }
        }
    }

    /**
     * 获取可选的源单列表
     *
     * @return
     */
    private List<ComboItem> getSourceBillComboList() {

        List<ComboItem> result = new LinkedList<ComboItem>();

        // The same three conditions are added in beforeF7Select, so the combo and the F7 picker
        // offer the same set of bills.
        QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
        QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
        QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");

        // Sorted by number; each combo item shows the entity name and uses its id as the value.
        DynamicObject[] objects = BusinessDataServiceHelper.load("bos_entityobject", "id,name",
                new QFilter[]{voucherQfilter, modeltypeQfilter, appFilter}, "number");
        for (DynamicObject dyn : objects) {
            ComboItem item = new ComboItem(new LocaleString(dyn.getString("name")), dyn.getString("id"));
            result.add(item);
        }
        return result;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Keyed by scheme number, so two rejected rows with the same number give a single entry.
        Map<String, String> errorMap = new HashMap<>();
        switch (evt.getItemKey()) {
            case "tbldisable":
                // The permission check comes before the selection is read, so a user without
                // disable rights gets the error even with no rows selected.
                if (!PermUtils.hasPermission(PermissonType.DISABLE.getPermId(), "fah_evt_dispatch_scheme")) {
                    getView().showErrorNotification(ResManager.loadKDString("当前用户没有禁用权限。", "FahEventGenRuleList_16", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                // An empty selection returns without a message, a log entry or a refresh.
                List<Object> ids = getSelectedRowPKs().stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toList());
                if (ids.size() == 0) {
                    return;
                }
                // 查找可以禁用的数据
                List<Object> pKs = FahDispatchRuleDaoImpl.getUpdateablePKs(ids, "1");
                // The DAO result for state "1" is taken as the rows that can be disabled; removing
                // them leaves the rejected ones in ids. Example: rows A, B, C selected and A, C
                // returned, so A and C are switched to "0" and B's number gets the
                // already-disabled message.
                ids.removeAll(pKs);
                // 禁用
                if (!pKs.isEmpty()) {
                    FahDispatchRuleDaoImpl.switchEnable(pKs, "0");
                }
                // 记录无法禁用的数据
                if (!ids.isEmpty()) {
                    List<String> numbers = FahDispatchRuleDaoImpl.getModelNumberById(ids);
                    for (String number : numbers) {
                        errorMap.put(number, ResManager.loadKDString("已禁用的规则不能再次禁用。", "FahEventGenRuleList_3", "fi-ai-formplugin", new Object[0]));
                    }
                }

                // 记录操作日志
                OperationLogUtils.addLog("fah_evt_dispatch_scheme", ResManager.loadKDString("禁用",
                                "FahEventRulePlugin_20", "fi-ai-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("编码%s禁用成功。",
                                "FahEventRulePlugin_18", "fi-ai-formplugin", new Object[0]), EventDispatchSchemeUtils.getNumberStrByPk(pKs)));

                // 显示结果
                showErrorMessage(pKs.size(), errorMap, ResManager.loadKDString("禁用", "FahEventGenRuleList_4", "fi-ai-formplugin", new Object[0]));
                // Re-clicks the cached node so the list reloads under the same tree filter.
                refreshList(getSelectedBillNo());
                break;

            case "tblenable":
                if (!PermUtils.hasPermission(PermissonType.ENABLE.getPermId(), "fah_evt_dispatch_scheme")) {
                    getView().showErrorNotification(ResManager.loadKDString("当前用户没有启用权限。", "FahEventGenRuleList_17", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                // Mirrors the disable branch with the states swapped: candidates come from state
                // "0" and are switched to "1".
                ids = getSelectedRowPKs().stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toList());
                if (ids.size() == 0) {
                    return;
                }
                // 查找可以启用的数据
                pKs = FahDispatchRuleDaoImpl.getUpdateablePKs(ids, "0");
                ids.removeAll(pKs);
                // 启用
                if (!pKs.isEmpty()) {
                    FahDispatchRuleDaoImpl.switchEnable(pKs, "1");
                }
                // 记录无法启用的数据
                if (!ids.isEmpty()) {
                    List<String> numbers = FahDispatchRuleDaoImpl.getModelNumberById(ids);
                    for (String number : numbers) {
                        errorMap.put(number, ResManager.loadKDString("已启用的规则不能再次启用。", "FahEventGenRuleList_5", "fi-ai-formplugin", new Object[0]));
                    }
                }

                // 记录操作日志
                OperationLogUtils.addLog("fah_evt_dispatch_scheme", ResManager.loadKDString("启用",
                                        "FahEventRulePlugin_21", "fi-ai-formplugin", new Object[0]),
                                String.format(ResManager.loadKDString("编码%s启用成功。",
                                        "FahEventRulePlugin_19", "fi-ai-formplugin", new Object[0]), EventDispatchSchemeUtils.getNumberStrByPk(pKs)));

                // 显示结果
                showErrorMessage(pKs.size(), errorMap, ResManager.loadKDString("启用", "FahEventGenRuleList_6", "fi-ai-formplugin", new Object[0]));
                refreshList(getSelectedBillNo());
                break;

            case "tblrefresh":
                // Refresh only re-clicks the current node; it does not rebuild the tree.
                refreshList(getSelectedBillNo());
                break;
        }
    }

    /**
     * 刷新数据
     *
     * @param billNo
     */
    private void refreshList(String billNo) {
        // The tree is read back from the "Root" cache entry, so initTree must have run and billNo
        // must be a node id in that tree.
        TreeNode root = getRootNode();
        TreeNode treeNode = root.getTreeNode(billNo);
        // The programmatic click goes through treeNodeClick, which stores the id again and reloads
        // the list.
        treev.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * 获取单据列表当前选中的行主键
     */
    private ListSelectedRowCollection getSelectedRowPKs() {
        BillList billList = this.getView().getControl(KEY_BILLLISTAP);
        return billList.getSelectedRows();
    }

    /**
     * 显示操作结果错误信息
     *
     * @param successSize 操作成功数量
     * @param errorMap    错误单据编码->错误信息
     */
    private void showErrorMessage(int successSize, Map<String, String> errorMap, String opName) {
        // No failures: one success toast named after the operation, whatever successSize is.
        if (errorMap.isEmpty()) {
            String successMsg = String.format(ResManager.loadKDString("%s成功。", "FahEventGenRuleList_7", "fi-ai-formplugin", new Object[0]), opName);
            this.getView().showSuccessNotification(successMsg);
            return;
        }

        // One failure and nothing succeeded: that single message is shown as an error toast
        // instead of the dialog.
        if (successSize == 0 && errorMap.size() == 1) {
            for (String value : errorMap.values()) {
                this.getView().showErrorNotification(value);
            }
            return;
        }

        // 要显示错误信息
        String titleMsg = ResManager.loadKDString("共“%1$s”条数据，“%2$s”成功“%3$s”条，失败“%4$s”条。", "FahEventGenRuleList_8", "fi-ai-formplugin", new Object[0]);
        // Total is success plus failures. Example: 2 succeeded and 1 failed gives the arguments 3,
        // opName, 2, 1.
        String title = String.format(titleMsg, successSize + errorMap.size(), opName, successSize, errorMap.size());
        List<String> list = new LinkedList<String>();
        for (Map.Entry<String, String> entry : errorMap.entrySet()) {
            StringBuilder sb = new StringBuilder();
            // Each dialog line reads "scheme number：message".
            sb.append(entry.getKey()).append("：").append(entry.getValue());
            list.add(sb.toString());
        }

        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("title", title);
        parameters.setCustomParam("errorMsg", list);
        // The "showErrorMsg" action id is matched in closedCallBack, which refreshes the list when
        // the dialog closes.
        parameters.setCloseCallBack(new CloseCallBack(this, "showErrorMsg"));
        this.getView().showForm(parameters);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化树
        this.initTree();
        // The new, edit and delete buttons are turned off when the page is first created.
        this.getView().setEnable(Boolean.FALSE, new String[]{"btnnew", "btnedit", "btndel"});
        LicenseUtil.checkFahLicenseWithTips(this.getView());
    }

    /**
     * 绑定完成时执行，用于设置单据源入口
     *
     * @param e AfterBindDataEvent
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billList = getControl(KEY_BILLLISTAP);
        // Keys of every row shown on the current page, not only the selected rows.
        Set<Object> pks = billList.getCurrentListAllRowCollection().stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toSet());
        // 查询源单信息
        DynamicObjectCollection collection = QueryServiceHelper.query("fah_evt_dispatch_scheme",
                "id,group.number", new QFilter[]{new QFilter("id", "in", pks)});
        Map<Long, String> sourcemap = new HashMap<>(collection.size());
        for (DynamicObject obj : collection) {
            sourcemap.put(obj.getLong("id"), obj.getString("group.number"));
        }
        // 查询源单创建组织
        Map<String, String> map = FahRegBillDao.batchQuerySrcOrg(sourcemap.values());
        // index follows the order of getCurrentListAllRowCollection, which is the row index
        // setCellFieldValue expects; the primary key is cast to Long to match sourcemap's keys.
        int index = 0;
        for (ListSelectedRow row : billList.getCurrentListAllRowCollection()) {
            String sourceBill = sourcemap.get((Long) row.getPrimaryKeyValue());
            billList.setCellFieldValue("orgsrcfield", index, EventDispatchSchemeUtils.getSourceBillEntryName(sourceBill, map.get(sourceBill)));
            index++;
        }
    }

    /**
     * 初始化树
     */
    private void initTree() {
        // Clears any existing nodes so a rebuild does not add a second copy of the tree.
        treev.deleteAllNodes();

        // 获取单据节点信息
        Map<String, List<String>> basedataInfo = new HashMap<>();
        // initBillTree fills basedataInfo as a side effect while it builds the nodes.
        TreeNode root = this.initBillTree(basedataInfo);

        // 将根节点添加到树控件
        treev.addNode(root);
        TreeNode focusNode;
        List<TreeNode> children = root.getChildren();
        // Focuses the first child of the root, the first cloud node, or the root itself when no
        // cloud was added.
        if (null != children && !children.isEmpty()) {
            focusNode = children.get(0);
        } else {
            focusNode = root;
        }
        treev.focusNode(focusNode);
        // 把基础数据列表放入缓存
        getPageCache().put("baseInfo", SerializationUtils.toJsonString(basedataInfo));
        treev.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        this.getView().updateView(KEY_BILLLISTAP);
        // Stored for refreshList, getRootNode and search; each of them deserializes its own copy.
        this.getPageCache().put("Root", SerializationUtils.toJsonString(root));
    }

    /**
     * 初始化树
     *
     * @param basedataInfo key-单据或者基础资料编码，value-基础资料的字段列表
     * @return TreeNode
     */
    private TreeNode initBillTree(Map<String, List<String>> basedataInfo) {
        // The root has an empty parent id and is the only node created opened.
        TreeNode root = createTreeNode("", BILL_ROOT_ID,
                ResManager.loadKDString("已注册接入的单据列表", "FahEventDispatchSchemeTreeList_5", "fi-ai-formplugin", new Object[0]), true);

        // 普通单据树
        this.createBillNodes(basedataInfo, root);

        // 事件库树节点
        createEventNodes(basedataInfo, root);

        return root;
    }

    /**
     * 创建树节点
     *
     * @param parentId String
     * @param id       String
     * @param name     String
     * @param isOpened boolean
     * @return TreeNode
     */
    private static TreeNode createTreeNode(String parentId, String id, String name, boolean isOpened) {
        // Every node in the tree is built here; only bill entity nodes are later marked as leaves.
        TreeNode node = new TreeNode();
        node.setParentid(parentId);
        node.setId(id);
        node.setText(name);
        node.setIsOpened(isOpened);
        return node;
    }

    /**
     * 获取单据树节点
     *
     * @param baseDataInfo      单据基础资料map
     * @param root              TreeNode
     */
    private void createBillNodes(Map<String, List<String>> baseDataInfo, TreeNode root) {
        // key:云 value:map ->   key:应用id value:应用名称
        Map<String, Map<String, String>> cloudAndAppMap = new HashMap<>();
        // key:应用ID  value:Map -> key:实体ID value:实体名称
        Map<String, Map<String, String>> bizAppAndEntityMap = new HashMap<>();

        // The DAO fills all three maps in one call; with no cloud entries the tree gets no bill
        // nodes.
        FahRegBillDao.getNormalBillTreeNode(cloudAndAppMap, bizAppAndEntityMap, baseDataInfo);
        if (cloudAndAppMap.isEmpty()) {
            return;
        }
        // 获取已发布的云
        DynamicObjectCollection clouds = BizCloudServiceHelp.getAllBizClouds();
        for (DynamicObject cloud : clouds) {
            String cloudId = cloud.getString("id");
            Map<String, String> appMap = cloudAndAppMap.get(cloudId);
            if (null == appMap) {
                // 该云下没应用注册接入
                continue;
            }
            String cloudName = cloud.getString("name");
            TreeNode cloudNode = createTreeNode(BILL_ROOT_ID, cloudId, cloudName, false);
            root.addChild(cloudNode);

            for (Map.Entry<String, String> appEntry : appMap.entrySet()) {
                String appId = appEntry.getKey();
                String appName = appEntry.getValue();
                // The app node is created before the entity check but attached to the cloud only
                // when the app has an entity map, so apps without registered entities are left
                // out.
                TreeNode appNode = createTreeNode(cloudId, appId, appName, false);

                Map<String, String> entityMap = bizAppAndEntityMap.get(appId);
                if (null == entityMap) {
                    // 不存在已注册的应用
                    continue;
                }
                // 将应用节点添加到云下
                cloudNode.addChild(appNode);
                // 创建实体节点
                for (Map.Entry<String, String> entry : entityMap.entrySet()) {
                    TreeNode childNode = createTreeNode(appId, entry.getKey(), entry.getValue(), false);
                    // Leaf marks a bill entity node; beforeDoOperation allows "new" only when the
                    // selected node is a leaf.
                    childNode.setLeaf(true);
                    appNode.addChild(childNode);
                }
            }
        }
    }

    /**
     * 事件库单据相关树
     *
     * @param baseDataInfo 单据基础资料map
     * @param firstRoot    TreeNode
     */
    private void createEventNodes(Map<String, List<String>> baseDataInfo, TreeNode firstRoot) {

        // A LinkedHashMap keeps the event group nodes in the order the DAO adds them.
        Map<String, TreeNode> eventGroupMap = new LinkedHashMap<>();
        FahRegBillDao.getEvtBillTreeNode(eventGroupMap, baseDataInfo);
        if (!eventGroupMap.isEmpty()) {
            // The event library node takes the financial cloud id as parent, and the group nodes
            // from the map become its children.
            TreeNode eventAppNode = createTreeNode(FormBuilderConstant.CLOUD_FI_ID, FormBuilderConstant.BIZ_APP_ID,
                    ResManager.loadKDString("会计事件库", "FahEventDispatchSchemeTreeList_3", "fi-ai-formplugin", new Object[0]), false);
            eventAppNode.addChildren(new ArrayList<>(eventGroupMap.values()));
            // 判断云下有没有财务云
            TreeNode fiNode = firstRoot.getTreeNode(FormBuilderConstant.CLOUD_FI_ID);
            if (null != fiNode) {
                // 存在 直接添加到财务云下
                fiNode.addChild(0, eventAppNode);
            } else {
                // 不存在 创建云节点
                TreeNode cloudNode = createTreeNode(BILL_ROOT_ID, FormBuilderConstant.CLOUD_FI_ID,
                        ResManager.loadKDString("财务云", "FahEventDispatchSchemeTreeList_4", "fi-ai-formplugin", new Object[0]), false);
                // A newly created financial cloud node is appended after any other clouds, with
                // the event library as its first child.
                firstRoot.addChild(cloudNode);
                // 并把事件库添加到顶级
                cloudNode.addChild(0, eventAppNode);
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        final String field = event.getFieldName();
        // Only F7 fields starting with "group" get the three source bill conditions; other fields
        // are left unchanged.
        if (field.startsWith("group")) {
            QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
            QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
            QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");
            event.getQfilters().add(modeltypeQfilter);
            event.getQfilters().add(voucherQfilter);
            event.getQfilters().add(appFilter);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        String nodeId = (String) e.getNodeId();
        // This id is later read by setFilter, refreshList and beforeDoOperation through
        // getSelectedBillNo.
        this.getPageCache().put(KEY_BILLNO, nodeId);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // 记录创建组织，新增时会使用到此值做为默认值
        Iterator<QFilter> iterator = e.getQFilters().iterator();
        // Stays null unless a usableorg filter is present; only then is an id condition added
        // below.
        Set<Long> pks = null;
        int hasChosenCreateOrg = 0;
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            String property = qFilter.getProperty();
            if ("org.id".equals(property)) {
                // The org filter value is cached as a string; beforeDoOperation reads it as the
                // creator organization for "new".
                getPageCache().put("createOrg", ObjectConverterFactory.getString(qFilter.getValue()));
                hasChosenCreateOrg++;
            } else if (property.startsWith("group")) {
                // A group condition from the filter panel is dropped; the only group condition
                // left is the one built from the tree node at the end.
                iterator.remove();
            } else if (property.startsWith("usableorg")) {
                // 适用组织
                iterator.remove();
                // qfilter是in 或者 =
                Object value = qFilter.getValue();
                LinkedList<Object> ids = new LinkedList<>();
                // A single id or a list is accepted; any other value type gives an empty id list.
                // If several usableorg filters appear, the last one sets pks.
                if (value instanceof Long || value instanceof Integer) {
                    ids.add(value);
                } else if (value instanceof List) {
                    ids.addAll((List<?>) value);
                }

                pks = FahDispatchRuleDaoImpl.querySchemeByUseableOrg(ids);
            }
        }

        // No org condition this time, so the cached creator org is cleared and beforeDoOperation
        // falls back to its defaults.
        if (hasChosenCreateOrg == 0) {
            getPageCache().remove("createOrg");
        }

        if (pks != null) {
            // 处理使用组织
            e.getQFilters().add(new QFilter("id", "in", pks));
        }

        // 组织权限过滤
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "2FMS=8GUFGGN",
                "fah_evt_dispatch_scheme", PermissonType.VIEW.getPermId());
        // Without rights on all orgs, the list is limited to schemes whose org is among the orgs
        // with view permission.
        if (!permOrgRs.hasAllOrgPerm()) {
            List<Long> idList = permOrgRs.getHasPermOrgs();
            e.getQFilters().add(new QFilter("org.id", "in", idList));
        }

        Map<String, List<String>> basedataInfo = getLeftTreeBaseDataInfo();

        String nodeId = getSelectedBillNo();

        // For the root, the lists of every baseInfo entry are merged into one "in" condition. If
        // they are all empty, no group condition is added and the list is not narrowed by bill.
        if (BILL_ROOT_ID.equals(nodeId)) {
            List<String> billNumList = basedataInfo.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
            if (!billNumList.isEmpty()) {
                QFilter qFilter = new QFilter("group", "in", billNumList);
                e.getQFilters().add(qFilter);
            }
        } else {
            // For any other node, its own list is used when present and non-empty; otherwise the
            // node id itself is compared with group.
            List<String> billNumList = basedataInfo.get(nodeId);
            QFilter qFilter;
            if (billNumList != null && !billNumList.isEmpty()) {
                qFilter = new QFilter("group", "in", billNumList);
            } else {
                qFilter = new QFilter("group", "=", nodeId);
            }
            e.getQFilters().add(qFilter);
        }
    }

    private String getSelectedBillNo() {
        // Returns null until treeNodeClick has stored a node id.
        return this.getPageCache().get(KEY_BILLNO);
    }

    private TreeNode getRootNode() {
        // Returns a new copy on each call, so changes to the result do not reach the cache.
        return (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get("Root"), TreeNode.class);
    }

    private Map<String, List<String>> getLeftTreeBaseDataInfo() {
        // The cached JSON is read back as a Map and cast to the declared type without checks.
        return (Map<String, List<String>>) SerializationUtils.fromJsonString(this.getPageCache().get("baseInfo"), Map.class);
    }


    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // 适用组织、创建组织过滤可选数据
        if (null != args.getFieldName() && (args.getFieldName().startsWith("org") || args.getFieldName().startsWith("usableorg"))) {
            // 组织权限过滤
            HasPermOrgResult permOrgRs = PermissionServiceHelper
                    .getAllPermOrgs(ContextUtil.getUserId(), "2FMS=8GUFGGN",
                            "fah_evt_dispatch_scheme", PermissonType.VIEW.getPermId());
            if (!permOrgRs.hasAllOrgPerm()) {
                List<Long> idList = permOrgRs.getHasPermOrgs();
                QFilter orgFilter = new QFilter("id", "in", idList);
                args.addCustomQFilter(orgFilter);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn orgCol : filterColumnList) {
            // Only the first common column whose field starts with "org" is handled; the break
            // stops after it.
            if (!orgCol.getFieldName().startsWith("org")) {
                continue;
            }
            CommonFilterColumn orgColumn = (CommonFilterColumn) orgCol;

            // A default is set only when no creator org is cached, and it is cached too so that
            // "new" uses the same value.
            if (StringUtils.isEmpty(getPageCache().get("createOrg"))) {
                // 默认当前用户第一个有权限的已分配权限的组织
                String defaultOrgId = getDefaultOrgId();
                orgColumn.setDefaultValue(defaultOrgId);
                getPageCache().put("createOrg", defaultOrgId);
            }
            break;
        }
    }

    private String getDefaultOrgId() {
        HasPermOrgResult permOrgRs = PermissionServiceHelper
                .getAllPermOrgs(ContextUtil.getUserId(), "2FMS=8GUFGGN",
                        "fah_evt_dispatch_scheme", PermissonType.VIEW.getPermId());
        // Without rights on all orgs this gives the first org with view permission, or "" when
        // there is none. With full rights it gives the organization of the current request.
        if (!permOrgRs.hasAllOrgPerm()) {
            // 默认当前用户第一个有权限的已分配权限的组织
            List<Long> idList = permOrgRs.getHasPermOrgs();
            if (!idList.isEmpty()) {
                // 查询当前用户第一个有权限的组织
                return ObjectConverterFactory.getString(idList.get(0));
            }
            return "";
        } else {
            // 默认当前组织
            return ObjectConverterFactory.getString(RequestContext.get().getOrgId());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String keyName = op.getOperateKey();
        if ("new".equals(keyName)) {
            // 如果是新增，判断创建组织的权限
            HasPermOrgResult permOrgRs = PermissionServiceHelper
                    .getAllPermOrgs(ContextUtil.getUserId(), "2FMS=8GUFGGN",
                            "fah_evt_dispatch_scheme", PermissonType.NEW.getPermId());
            // With no creator org cached: a user without full NEW rights gets the first permitted
            // org, or a cancel if none exists; a user with full rights gets their main
            // organization.
            if (StringUtils.isEmpty(getPageCache().get("createOrg"))) {
                // 没选创建组织
                if (!permOrgRs.hasAllOrgPerm()) {
                    // 没有新建全部权限
                    if (permOrgRs.getHasPermOrgs().isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("请选择创建组织。", "FahEventDispatchSchemeTreeList_2", "fi-ai-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // 取第一个有权限的组织
                    getPageCache().put("createOrg", ObjectConverterFactory.getString(permOrgRs.getHasPermOrgs().get(0)));
                } else {
                    getPageCache().put("createOrg", ObjectConverterFactory.getString(UserServiceHelper.getUserMainOrgId(UserServiceHelper.getCurrentUserId())));
                }
            } else {
                // 校验创建组织权限
                if (getPageCache().get("createOrg").contains(",")) {
                    // 多个值拦截
                    getView().showTipNotification(ResManager.loadKDString("新增时在常用条件中仅支持选择一个创建组织。", "FahDataValMapList_13", "fi-ai-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (!permOrgRs.hasAllOrgPerm() &&
                        !permOrgRs.getHasPermOrgs().contains(ObjectConverterFactory.getLong(getPageCache().get("createOrg")))) {
                    getView().showTipNotification(ResManager.loadKDString("所选组织没有新建权限。", "FahDataValMapList_16", "fi-ai-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

            String selectedBillNo = getSelectedBillNo();
            // 判断左侧菜单是否能新增单据
            TreeNode rootNode = getRootNode();
            // Only leaf nodes, meaning bill entity nodes and any nodes the DAO marks as leaves,
            // allow "new"; root, cloud and app nodes cancel it. getTreeNode must find the id, so a
            // node must have been clicked.
            if (!rootNode.getTreeNode(selectedBillNo).isLeaf()) {
                getView().showTipNotification(ResManager.loadKDString("请选择明细节点的单据类型新增事件分流规则。", "FahEventDispatchSchemeTreeList_0", "fi-ai-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("delete".equals(keyName)) {
            // 过滤不能删除的已启用状态的规则
            Map<String, String> errorMap = new HashMap<>();
            List<Object> ids = getSelectedRowPKs().stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toList());
            // Here the rows returned for state "1" are the ones that block deletion, matching the
            // "cannot delete enabled rule" message.
            List<Object> pKs = FahDispatchRuleDaoImpl.getUpdateablePKs(ids, "1");
            if (!pKs.isEmpty()) {
                // 记录无法删除的数据
                List<String> numbers = FahDispatchRuleDaoImpl.getModelNumberById(pKs);
                for (String number : numbers) {
                    errorMap.put(number, ResManager.loadKDString("不能删除启用状态事件分流规则。", "FahEventDispatchSchemeTreeList_1", "fi-ai-formplugin", new Object[0]));
                }

                // The rest are deleted directly and the standard operation is cancelled. Example:
                // A enabled and B not gives B deleted, then showErrorMessage(1, {A: message}) with
                // a total of 2. When no row is enabled, the standard delete runs.
                ids.removeAll(pKs);
                FahDispatchRuleDaoImpl.deleteRuleByIds(ids);

                // 显示结果
                showErrorMessage(ids.size(), errorMap, ResManager.loadKDString("删除", "FahEventGenRuleList_11", "fi-ai-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * 关闭回调
     *
     * @param evt ClosedCallBackEvent
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only the result dialog opened by showErrorMessage refreshes the list on close.
        if ("showErrorMsg".equals(evt.getActionId())) {
            refreshList(getSelectedBillNo());
        }
    }

    /**
     * 左侧树查找框
     *
     * @param arg SearchEnterEvent
     */
    public void search(SearchEnterEvent arg) {
        Search search = (Search) arg.getSource();
        String firstRootStr = this.getPageCache().get("Root");

        if (kd.bos.dataentity.utils.StringUtils.equals("searchap", search.getKey())) {
            TreeView tree = this.getView().getControl("treeview");
            String searchText = arg.getText();
            // The cache entry for this exact text holds the matches not yet visited, so each Enter
            // moves focus to the next match and reloads the list for it.
            String pageCahe = this.getPageCache().get("FahEventDispatchSchemeTreeList" + searchText);
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(pageCahe)) {
                List<TreeNode> list = SerializationUtils.fromJsonStringToList(pageCahe, TreeNode.class);
                if (!list.isEmpty()) {
                    tree.focusNode(list.get(0));
                    this.refreshList(list.get(0).getId());
                    list.remove(0);
                    this.getPageCache().put("FahEventDispatchSchemeTreeList" + searchText, SerializationUtils.toJsonString(list));
                } else {
                    // 重新去取值
                    getList(firstRootStr, searchText, tree);
                }
            } else {
                getList(firstRootStr, searchText, tree);
            }
        }
    }

    private void getList(String RootStr, String searchText, TreeView tree) {
        TreeNode firstRoot = (TreeNode) SerializationUtils.fromJsonString(RootStr, TreeNode.class);
        // BuildTree.searchTree works on a copy rebuilt from the cached "Root", so the tree control
        // itself is not changed.
        TreeNode searchTreefirstRoot = BuildTree.searchTree(searchText, firstRoot);
        List<TreeNode> list = getTreeNodes(searchTreefirstRoot, new ArrayList<TreeNode>());
        if (!list.isEmpty()) {
            tree.focusNode(list.get(0));
            this.refreshList(list.get(0).getId());
            list.remove(0);
        }
        // The remaining matches are cached only if any are left. Example: with one match nothing
        // is stored, so the next Enter runs the search again and focuses the same node.
        if (!list.isEmpty()) {
            this.getPageCache().put("FahEventDispatchSchemeTreeList" + searchText, SerializationUtils.toJsonString(list));
        }
    }

    private List<TreeNode> getTreeNodes(TreeNode searchTreeRoot, List<TreeNode> list) {
        // Nodes whose children list is not null are descended into, even if it is empty; only
        // nodes with a null children list are collected, in depth-first order.
        if (!searchTreeRoot.getChildren().isEmpty()) {
            Iterator<TreeNode> iterator = searchTreeRoot.getChildren().iterator();
            while (iterator.hasNext()) {
                TreeNode node = iterator.next();
                if (node.getChildren() != null) {
                    getTreeNodes(node, list);
                } else {
                    list.add(node);
                }
            }
        }
        return list;
    }


}
