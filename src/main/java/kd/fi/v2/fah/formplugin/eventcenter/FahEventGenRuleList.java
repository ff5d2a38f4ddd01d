/*
 * Manages event generation rules (fah_evt_gen_rule) as a tree-plus-list page. The left tree groups
 * registered source bills by cloud, then app, then entity, and places an accounting event library
 * node under the finance cloud; the list is filtered by whichever tree node is focused.
 * afterCreateNewData builds the tree once and serializes it into the page cache under "Root",
 * together with a node-id-to-bill-numbers map under "baseInfo". treeNodeClick stores the focused
 * node id under "number", and setFilter, refreshList, search and the "new" check read these cached
 * values back, so they depend on initTree having run first. Toolbar items enable, disable, copy
 * and refresh rules, and delete screens out rules that fail any check before reporting a combined
 * result.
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

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.fi.ai.enums.CheckBoxEnum;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.BuildTree;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.QFBuilder;
import kd.fi.v2.fah.constant.FormBuilderConstant;
import kd.fi.v2.fah.dao.event.FahEventRuleCfgDAO;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.util.PermUtils;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.OperationLogUtils;

/**
 * @description 事件规则管理
 */
public class FahEventGenRuleList extends AbstractTreeListPlugin implements BeforeFilterF7SelectListener {

    private static final String algoKey = "kd.fi.v2.fah.formplugin.eventcenter.FahEventGenRuleList";
    /**
     * 左侧树
     */
    private TreeView treev;
    /**
     * 左侧树：根节点ID
     */
    private String BILL_ROOT_ID = "1";

    /**
     * 单据列表
     */
    private static final String KEY_BILLLISTAP = "billlistap";
    /**
     * 选中树节点的缓存键
     */
    private static final String KEY_BILLNO = "number";

    /**
     * Keeps the tree control in a field so later tree building and refreshes can reach it, resets
     * the standard tree-search cache, and hooks the common filter container before any data is
     * bound.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeView fieldTree = getView().getControl("treeview");
        this.treev = fieldTree;
        deprecatedStandardTips();
        setCommonFilter();

    }

    /**
     * Registers both the combo-item initializer and this plugin as the F7 listener, so the group
     * filter's drop-down and its lookup apply the same bill-entity conditions.
     */
    private void setCommonFilter() {
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addFilterContainerInitListener(event -> filterContainerInit(event));
        filterContainer.addBeforeF7SelectListener(this);
    }

    /**
     * Only the first common filter column whose field name starts with "group" receives the combo
     * items; the break stops after it, so any later group columns keep their default items.
     */
    private void filterContainerInit(FilterContainerInitEvent event) {
        List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            if (commonFilterColumn.getFieldName().startsWith("group")) {
                ((CommonFilterColumn) commonFilterColumn).setComboItems(getSourceBillComboList());
                break;
            }
        }
    }

    /**
     * Loads bos_entityobject rows that are BillFormModel entities, flagged as voucher sources, in
     * apps with deploy status "2", ordered by number. Each row becomes a combo item labelled with
     * its name and valued with its id; an empty load gives an empty list. beforeF7Select adds the
     * same three conditions.
     */
    private List<ComboItem> getSourceBillComboList(){
        List<ComboItem> result = new LinkedList<>();
        QFilter modeltypeQfilter = new QFilter("modeltype","=", "BillFormModel");
        QFilter voucherQfilter = new QFilter("voucher","=", CheckBoxEnum.TRUE.getValue());
        QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");
        DynamicObject[] objects = BusinessDataServiceHelper.load("bos_entityobject", "id,name", new QFilter[]{voucherQfilter, modeltypeQfilter, appFilter},"number");
        for(DynamicObject dyn : objects) {
            ComboItem item = new ComboItem(new LocaleString(dyn.getString("name")), dyn.getString("id"));
            result.add(item);
        }
        return result;
    }

    /**
     * Builds the tree and its cache entries, then disables the new, edit and delete buttons. The
     * license check runs last and shows its tips on this view.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initTree();
        getView().setEnable(Boolean.FALSE, "btnnew", "btnedit", "btndel");
        LicenseUtil.checkFahLicenseWithTips(this.getView());
    }

    /**
     * Fills the display-only srcentryname column for the rows currently shown. One query loads
     * group.number and sourceentry for every row id and keys them by id. Each row is then matched
     * by primary key, and the bill number plus entry key are resolved to the entry's display name.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billList = this.getControl(KEY_BILLLISTAP);
        int index = 0;
        // Collecting into a set passes each id to the "in" filter only once.
        Set<Object> pks = (Set)billList.getCurrentListAllRowCollection().stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toSet());
        DynamicObjectCollection collection = QueryServiceHelper.query("fah_evt_gen_rule", "id,group.number,sourceentry", new QFilter[]{new QFilter("id", "in", pks)});
        Map<Long, PairTuple<String, String>> map = new HashMap(collection.size());
        Iterator<DynamicObject> iterator = collection.iterator();
        while(iterator.hasNext()) {
            DynamicObject obj = iterator.next();
            map.put(obj.getLong("id"), new PairTuple(obj.getString("group.number"), obj.getString("sourceentry")));
        }
        // index follows the order of getCurrentListAllRowCollection, which is the row position
        // setCellFieldValue expects. For example, the third row returned gets its name written at
        // index 2.
        for(ListSelectedRow row : billList.getCurrentListAllRowCollection()) {
            PairTuple<String, String> pair = map.get(row.getPrimaryKeyValue());
            billList.setCellFieldValue("srcentryname", index, getSourceBillEntryName(pair.getKey(), pair.getValue()));
            index++;
        }
    }

    /**
     * Looks up the entity metadata of the bill whose number is sourcebill and returns the
     * localized display name of its entry sourceentry. When the metadata has no such entry, it
     * returns a text joining the bill number and the entry key instead of failing.
     */
    private String getSourceBillEntryName(String sourcebill, String sourceentry) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourcebill);
       if (null == mainEntityType.getAllEntities().get(sourceentry)) {
            return sourcebill + "bill metadata not contains entry:" + sourceentry;
       }
        return ((EntityType) mainEntityType.getAllEntities().get(sourceentry)).getDisplayName().getLocaleValue();
    }

    /**
     * @description 初始化树
     */
    private void initTree() {
        // Order matters: the tree is cleared so nodes are not doubled. basedataInfo is filled
        // while the tree is built. It is stored under "baseInfo" before the click and the list
        // update that read it, and the whole tree is stored under "Root" last for refreshList, the
        // "new" check and search.
        this.treev.deleteAllNodes();
        // 树的展示数据
        Map<String, List<String>> basedataInfo = new HashMap<>();
        TreeNode root = initBillTree(basedataInfo);
        this.treev.addNode(root);
        TreeNode focusNode;
        List<TreeNode> children = root.getChildren();
        // An empty or missing child list means no bill or event nodes were created, so the root
        // itself gets focus. setFilter treats the root as "every known bill number".
        if (null == children || children.isEmpty()) {
            focusNode = root;
        } else {
            focusNode = children.get(0);
        }
        this.treev.focusNode(focusNode);
        this.getPageCache().put("baseInfo", SerializationUtils.toJsonString(basedataInfo));
        treev.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        this.getView().updateView(KEY_BILLLISTAP);
        this.getPageCache().put("Root", SerializationUtils.toJsonString(root));

    }



    /**
     * The root uses BILL_ROOT_ID with an empty parent and starts expanded. Bill nodes are built
     * before event nodes so that createEventNodes can attach the event library to a finance cloud
     * node that the bill pass may already have created.
     */
    private TreeNode initBillTree(Map<String, List<String>> basedataInfo) {
        TreeNode root = createTreeNode("", BILL_ROOT_ID, ResManager.loadKDString("已注册接入的单据列表", "FahEventGenRuleList_0", "fi-ai-formplugin", new Object[0]), true);
        // 创建单据节点
        createBillNodes(basedataInfo, root);
        // 创建事件节点
        createEventNodes(basedataInfo, root);

        return root;
    }

    private static TreeNode createTreeNode(String parentId, String id, String name, boolean isOpened) {
        TreeNode node = new TreeNode();
        node.setParentid(parentId);
        node.setId(id);
        node.setText(name);
        node.setIsOpened(isOpened);
        return node;
    }

    /**
     * FahRegBillDao fills three maps: cloud id to app id/name pairs, app id to entity id/name
     * pairs, and the shared baseDataInfo. Clouds are visited in the order getAllBizClouds returns
     * them, and only those present in cloudAndAppMap get a node.
     */
    private void createBillNodes(Map<String, List<String>> baseDataInfo, TreeNode root) {
        Map<String, Map<String, String>> cloudAndAppMap = new HashMap<>();
        Map<String, Map<String, String>> bizAppAndEntityMap = new HashMap<>();

        // 加载出所有的单据节点
        FahRegBillDao.getNormalBillTreeNode(cloudAndAppMap, bizAppAndEntityMap, baseDataInfo);

        // No registered clouds means no bill nodes at all; the root then holds only what
        // createEventNodes adds.
        if (cloudAndAppMap.isEmpty()) {
            return;
        }

        DynamicObjectCollection clouds = BizCloudServiceHelp.getAllBizClouds();
        for (DynamicObject cloud : clouds) {
            String cloudId = cloud.getString("id");
            Map<String, String> appMap = cloudAndAppMap.get(cloudId);
            if (null == appMap) {
                continue;
            }
            String cloudName = cloud.getString("name");
            TreeNode cloudNode = createTreeNode(BILL_ROOT_ID, cloudId, cloudName, false);
            root.addChild(cloudNode);

            // An app node is created for every app entry but attached only when the app has
            // entities. This means no empty app nodes appear under a cloud node, although a cloud
            // node whose apps all lack entities is still added.
            for (Map.Entry<String, String> appEntry : appMap.entrySet()) {
                String appId = appEntry.getKey();
                String appName = appEntry.getValue();
                TreeNode appNode = createTreeNode(cloudId, appId, appName, false);
                Map<String, String> entityMap = bizAppAndEntityMap.get(appId);
                if (null == entityMap) {
                    continue;
                }
                cloudNode.addChild(appNode);

                for (Map.Entry<String, String> entry : entityMap.entrySet()) {
                    TreeNode childNode = createTreeNode(appId, entry.getKey(), entry.getValue(), false);
                    // Entity nodes are marked as leaves because the "new" check in
                    // beforeDoOperation only allows adding rules under leaf nodes.
                    childNode.setLeaf(true);
                    appNode.addChild(childNode);
                }
            }
        }
    }

    /**
     * The DAO fills event group nodes into a LinkedHashMap, so its values keep the DAO's insertion
     * order, and it also adds to baseDataInfo. The groups hang under one event library node with
     * the fixed BIZ_APP_ID, whose parent id is the finance cloud id.
     */
    private void createEventNodes(Map<String, List<String>> baseDataInfo, TreeNode firstRoot) {

        Map<String, TreeNode> eventGroupMap = new LinkedHashMap<>();
        FahRegBillDao.getEvtBillTreeNode(eventGroupMap, baseDataInfo);

        if (eventGroupMap.isEmpty()) {
            return;
        }

        // 构造事件库节点
        TreeNode eventAppNode = createTreeNode(FormBuilderConstant.CLOUD_FI_ID, FormBuilderConstant.BIZ_APP_ID, ResManager.loadKDString("会计事件库", "FahEventGenRuleList_1", "fi-ai-formplugin", new Object[0]), false);
        eventAppNode.addChildren(new ArrayList(eventGroupMap.values()));


        // If the bill pass already created a finance cloud node, the event library is inserted as
        // its first child. Otherwise a finance cloud node is created and appended as the last
        // child of the root.
        TreeNode fiNode = firstRoot.getTreeNode(FormBuilderConstant.CLOUD_FI_ID);
        if (null != fiNode) {
            fiNode.addChild(0, eventAppNode);
        } else {
            // 构造财务云节点
            TreeNode cloudNode = createTreeNode(BILL_ROOT_ID, FormBuilderConstant.CLOUD_FI_ID, ResManager.loadKDString("财务云", "FahEventGenRuleList_13", "fi-ai-formplugin", new Object[0]), false);
            firstRoot.addChild(cloudNode);

            // 构造事件库应用节点
            cloudNode.addChild(0, eventAppNode);
        }


    }

    /**
     * 左侧树查询单据
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        // The focused node id is cached under "number"; setFilter, refreshList, the "new" check
        // and the toolbar refreshes all read the selection from there.
        String nodeId = (String) e.getNodeId();
        this.getPageCache().put(KEY_BILLNO, nodeId);
    }

    /**
     * Replaces the group condition from the common filter with one derived from the focused tree
     * node, so the tree decides which source bills are listed.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // The list is changed inside the for-each loop, and break follows at once, so iteration
        // never continues over the shortened list. Only the first filter whose property starts
        // with "group" is removed.
        if(e.getQFilters().size() > 0){
            int index = 0;
            for(QFilter qFilter : e.getQFilters()){
                if(qFilter.getProperty().startsWith("group")){
                    e.getQFilters().remove(index);
                    break;
                }
                index++;
            }
        }

        Map<String, List<String>> basedataInfo = getLeftTreeBaseDataInfo();
        String nodeId = getSelectedBillNo();
        // On the root node, every bill number from every node key in baseInfo is combined,
        // duplicates included. For example, {"a1":["b1","b2"],"g1":["b3"]} gives group in
        // [b1,b2,b3].
        if (BILL_ROOT_ID.equals(nodeId)) {
            // 如果是一级根节点，限制查询结果属于二级节点下三级节点（即实体节点）的结果集
            List<String> billNumList = basedataInfo.values().stream().flatMap(Collection::stream).collect(Collectors.toList());

            QFilter qFilter = new QFilter("group", "in", billNumList);
            e.getQFilters().add(qFilter);
        } else {
            // A node that maps to a non-empty list filters by that list. A node id with no list,
            // or an empty one, is used directly as the bill number, e.g. node "b1" gives group =
            // "b1".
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
        return (String) this.getPageCache().get(KEY_BILLNO);
    }

    /**
     * Each call deserializes a new tree from the cached JSON, so lookups and edits on it never
     * change the cached copy.
     */
    private TreeNode getRootNode() {
        String cacheItem = this.getPageCache().get("Root");
        return SerializationUtils.fromJsonString(cacheItem, TreeNode.class);
    }

    /**
     * Returns the raw map deserialized from "baseInfo". setFilter treats its values as lists of
     * bill number strings.
     */
    private Map<String, List<String>> getLeftTreeBaseDataInfo() {
        String cacheItem = (String) this.getPageCache().get("baseInfo");
        return SerializationUtils.fromJsonString(cacheItem, Map.class);
    }

    /**
     * 新增与删除校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String keyName = op.getOperateKey();
        // Adding is allowed only when the focused node is a leaf. With the tree built here, that
        // is an entity node, or any event node the DAO marks as a leaf. Otherwise a tip is shown
        // and the operation is cancelled.
        if ("new".equals(keyName)) {
            String selectedBillNo = this.getSelectedBillNo();
            TreeNode rootNode = this.getRootNode();
            if (!rootNode.getTreeNode(selectedBillNo).isLeaf()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择明细节点的单据类型新增事件规则。", "FahEventGenRuleList_2", "fi-ai-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("delete".equals(keyName)) {
            List<Object> ids = (List) this.getSelectedRowPKs().stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toList());
            // With nothing selected, the delete is cancelled silently.
            if (ids.size() == 0) {
                args.setCancel(true);
                return;
            }

            // Three screens run in order, and each removes the ids it blocks, so later screens
            // only see rules that are still eligible. errorMap is keyed by rule number, so one
            // message per number is kept. flag stays true only when nothing was blocked, and then
            // the framework's own delete runs on the original selection.
            boolean flag = true;
            Map<String, String> errorMap = new HashMap<>();

            // 检查：不能删除状态为启用的数据
            List<Object> pKs = FahEventRuleCfgDAO.getUpdateablePKs(ids, "1");
            if (!pKs.isEmpty()) {
                List<String> numbers = FahEventRuleCfgDAO.getModelNumberById(pKs);
                for (String number : numbers) {
                    errorMap.put(number, ResManager.loadKDString("不能删除启用状态事件规则。", "FahEventGenRuleList_9", "fi-ai-formplugin", new Object[0]));
                }
                ids.removeAll(pKs);
                flag = false;
            }

            // 检查删除的事件规则是否在核算规则中存在
            List<Object> pKs2 = FahEventRuleCfgDAO.getReferredPKs(ids);
            if (!pKs2.isEmpty()) {
                List<String> numbers = FahEventRuleCfgDAO.getModelNumberById(pKs2);
                for (String number : numbers) {
                    errorMap.put(number, ResManager.loadKDString("不能删除被核算规则引用的事件规则。", "FahEventGenRuleList_12", "fi-ai-formplugin", new Object[0]));
                }
                ids.removeAll(pKs2);
                flag = false;
            }

            // 检查规则生成的事件是否存在
            QFBuilder qb = new QFBuilder();
            qb.add("rule", "in", ids);
            DynamicObjectCollection collection = QueryServiceHelper.query("fah_event", "rule.id, rule.number", qb.toArray());

            if (!collection.isEmpty()) {
                for (DynamicObject obj : collection) {
                    errorMap.put(obj.getString("rule.number"), ResManager.loadKDString("事件规则已生成事件，不能删除。", "FahEventGenRuleList_10", "fi-ai-formplugin", new Object[0]));
                    ids.remove(obj.get("rule.id"));
                }
                flag = false;
            }

            // If anything was blocked, the survivors are deleted directly through the DAO, and the
            // standard delete is cancelled so it does not act on the original selection. Example:
            // 5 selected, 1 enabled, 1 referenced, none with events gives 3 deleted and a summary
            // of 5 total, 3 succeeded, 2 failed.
            if (!flag) {
                if (!ids.isEmpty()) {
                    FahEventRuleCfgDAO.deleteRuleByIds(ids);
                }

                showErrorMessage(ids.size(),errorMap,ResManager.loadKDString("删除", "FahEventGenRuleList_11", "fi-ai-formplugin", new Object[0]));
                refreshList(getSelectedBillNo());
                args.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        Map<String, String> errorMap = new HashMap<>();
        // Disable and enable mirror each other. Each checks its permission, maps row primary keys
        // to numbers for the log text, and switches only the rules currently in the opposite
        // state. It writes one operation log per switched rule, reports the rest as already in the
        // target state, and then reloads the focused node.
        switch (evt.getItemKey()) {
            case "tbldisable":
                if (!PermUtils.hasPermission(PermissonType.DISABLE.getPermId(), "fah_evt_gen_rule")) {
                    getView().showErrorNotification(ResManager.loadKDString("当前用户没有禁用权限。", "FahEventGenRuleList_16", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                List<Object> ids = (List) getSelectedRowPKs().stream().map(column -> column.getPrimaryKeyValue()).collect(Collectors.toList());
                if (ids.size() == 0) {
                    return;
                }
                // 主键与编码的对应关系
                Map<Long, String> pkNumberMap = new HashMap<>(ids.size());
                this.getSelectedRowPKs().stream().forEach(o -> {
                    String s = pkNumberMap.put((Long) o.getPrimaryKeyValue(), o.getNumber());
                });

                // 把可以被禁用的方案的id过滤出来
                List<Object> pKs = FahEventRuleCfgDAO.getUpdateablePKs(ids, "1");
                ids.removeAll(pKs);
                // 禁用当前资源下的可被禁用的记录
                if (!pKs.isEmpty()) {
                    FahEventRuleCfgDAO.switchEnable(pKs, "0");
                    for (Object pK : pKs) {
                        String opName = ResManager.loadKDString("禁用", "FahEventGenRuleList_4", "fi-ai-formplugin", new Object[0]);
                        // 编码%s禁用成功
                        String opDesc = String.format(ResManager.loadKDString("编码%s禁用成功。", "FahEventRulePlugin_18", "fi-ai-formplugin", new Object[0]), pkNumberMap.get(pK));
                        OperationLogUtils.addLog("fah_evt_gen_rule",opName,opDesc);
                    }
                }
                // 获取不可被禁用的记录
                if (!ids.isEmpty()) {
                    List<String> numbers = FahEventRuleCfgDAO.getModelNumberById(ids);
                    for (String number : numbers) {
                        // 已禁用的规则不能再次禁用。
                        errorMap.put(number, ResManager.loadKDString("已禁用的规则不能再次禁用。", "FahEventGenRuleList_3", "fi-ai-formplugin", new Object[0]));
                    }
                }
                // 显示错误信息
                showErrorMessage(pKs.size(), errorMap, ResManager.loadKDString("禁用", "FahEventGenRuleList_4", "fi-ai-formplugin", new Object[0]));
                refreshList(getSelectedBillNo());
                break;
            case "tblenable":
                if (!PermUtils.hasPermission(PermissonType.ENABLE.getPermId(), "fah_evt_gen_rule")) {
                    getView().showErrorNotification(ResManager.loadKDString("当前用户没有启用权限。", "FahEventGenRuleList_17", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                List<Object> ids2 = (List) getSelectedRowPKs().stream().map(column -> column.getPrimaryKeyValue()).collect(Collectors.toList());
                if (ids2.size() == 0) {
                    return;
                }
                // 主键与编码的对应关系
                Map<Long, String> pkNumberMap2 = new HashMap<>(ids2.size());
                this.getSelectedRowPKs().stream().forEach(o -> {
                    String s = pkNumberMap2.put((Long) o.getPrimaryKeyValue(), o.getNumber());
                });

                // 把可以被启用的方案的id过滤出来
                List<Object> pKs2 = FahEventRuleCfgDAO.getUpdateablePKs(ids2, "0");
                ids2.removeAll(pKs2);
                // 启用当前资源下的可被启用的记录
                if (!pKs2.isEmpty()) {
                    FahEventRuleCfgDAO.switchEnable(pKs2, "1");
                    for (Object pK : pKs2) {
                        String opName = ResManager.loadKDString("启用", "FahEventGenRuleList_6", "fi-ai-formplugin", new Object[0]);
                        // 编码%s启用成功。
                        String opDesc = String.format(ResManager.loadKDString("编码%s启用成功。", "FahEventRulePlugin_19", "fi-ai-formplugin", new Object[0]), pkNumberMap2.get(pK));
                        OperationLogUtils.addLog("fah_evt_gen_rule",opName,opDesc);
                    }
                }
                // 获取不可被启用的记录
                if (!ids2.isEmpty()) {
                    List<String> numbers2 = FahEventRuleCfgDAO.getModelNumberById(ids2);
                    for (String number : numbers2) {
                        // 已启用的规则不能再次启用。
                        errorMap.put(number, ResManager.loadKDString("已启用的规则不能再次启用。", "FahEventGenRuleList_5", "fi-ai-formplugin", new Object[0]));
                    }
                }
                // 显示错误信息
                showErrorMessage(pKs2.size(), errorMap, ResManager.loadKDString("启用", "FahEventGenRuleList_6", "fi-ai-formplugin", new Object[0]));
                refreshList(getSelectedBillNo());
                break;
            case "tblrefresh":
                refreshList(getSelectedBillNo());
                break;
            case "tblcopy":
                // Copy needs exactly one selected row. It opens a new rule form in a new main tab
                // in ADDNEW status and passes the source primary key as the custom parameter
                // copyPk for that form to use.
                ListSelectedRowCollection selectedRowPKs = this.getSelectedRowPKs();
                if (selectedRowPKs.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FahEventGenRuleList_15", "fi-ai-formplugin", new Object[0]));
                    return;
                } else if (selectedRowPKs.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "FahEventGenRuleList_14", "fi-ai-formplugin", new Object[0]));
                    return;
                } else {
                    Object copyPk = selectedRowPKs.get(0).getPrimaryKeyValue();
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setFormId("fah_evt_gen_rule");
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setCustomParam("copyPk", copyPk);
                    parameter.setStatus(OperationStatus.ADDNEW);
                    getView().showForm(parameter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 刷新列表
     *
     * @param billNo 树节点ID
     */
    private void refreshList(String billNo) {
        // Finds the node with the given id in a fresh copy of the cached tree and replays a click
        // on it through the tree control, using its parent id and id.
        TreeNode root = getRootNode();
        TreeNode treeNode = root.getTreeNode(billNo);
        treev.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * 显示错误信息
     *
     * @param successSize
     * @param errorMap
     * @param opName
     */
    private void showErrorMessage(int successSize, Map<String, String> errorMap, String opName) {
        // Chooses one of three outputs. With no errors, a success toast names the operation. With
        // zero successes and exactly one error, that error is shown alone. Otherwise a modal
        // bos_operationresult page gets a title with counts (total = successSize +
        // errorMap.size()) and one "number：message" line per failed rule. Example: 2 succeeded and
        // 1 failed gives total 3.
        if (errorMap.isEmpty()) {
            String successMsg = ResManager.loadKDString("%s成功。", "FahEventGenRuleList_7", "fi-ai-formplugin", new Object[0]);
            getView().showSuccessNotification(String.format(successMsg, opName));
            return;
        }
        if (successSize == 0 && errorMap.size() == 1) {
            for (String value : errorMap.values()) {
                getView().showErrorNotification(value);
            }
            return;
        }
        // 共“%1$s”条数据，“%2$s”成功“%3$s”条，失败“%4$s”条。
        String titleMsg = ResManager.loadKDString("共“%1$s”条数据，“%2$s”成功“%3$s”条，失败“%4$s”条。", "FahEventGenRuleList_8", "fi-ai-formplugin", new Object[0]);
        String title = String.format(titleMsg, successSize + errorMap.size(), opName, successSize, errorMap.size());
        List<String> errorMsg = new LinkedList<>();
        // 错误消息
        for (Map.Entry<String, String> entry : errorMap.entrySet()) {
            StringBuilder sb = new StringBuilder();
            sb.append(entry.getKey()).append("：").append(entry.getValue());
            errorMsg.add(sb.toString());
        }
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        // 指定弹出页面的页面标识
        parameters.setFormId("bos_operationresult");
        // 设置标题是否显示
        parameters.setShowTitle(false);
        // 设置传递到前端的参数
        parameters.setCustomParam("title", title);
        parameters.setCustomParam("errorMsg", errorMsg);
        // 显示页面
        getView().showForm(parameters);
    }

    /**
     * 获取列表选中的行
     *
     * @return 选中的行
     */
    private ListSelectedRowCollection getSelectedRowPKs() {
        // Returns the full selected-row collection of the bill list, not just the keys; callers
        // take primary keys and numbers from it.
        BillList billList = this.getView().getControl(KEY_BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        return selectedRows;
    }

    /**
     * Only Enter in the "searchap" box is handled. The key "FahEventRuleListPlugin" plus the
     * search text holds matching leaf nodes not yet visited. Example: matches A, B and C. The
     * first Enter focuses A and stores [B,C]; the next focuses B and stores [C]; then C, storing
     * []. The following Enter finds an empty list, so getList searches again and starts over at A.
     */
    public void search(SearchEnterEvent arg) {
        Search search = (Search) arg.getSource();
        String firstRootStr = getPageCache().get("Root");
        if (StringUtils.equals("searchap", search.getKey())) {
            TreeView tree = getView().getControl("treeview");
            String searchText = arg.getText();
            String pageCahe = getPageCache().get("FahEventRuleListPlugin" + searchText);
            if (StringUtils.isNotBlank(pageCahe)) {
                List<TreeNode> list = SerializationUtils.fromJsonStringToList(pageCahe, TreeNode.class);
                if (!list.isEmpty()) {
                    tree.focusNode(list.get(0));
                    refreshList(list.get(0).getId());
                    list.remove(0);
                    getPageCache().put("FahEventRuleListPlugin" + searchText, SerializationUtils.toJsonString(list));
                } else {
                    getList(firstRootStr, searchText, tree);
                }
            } else {
                getList(firstRootStr, searchText, tree);
            }
        }
    }

    /**
     * Searches a copy of the cached tree and collects the matching leaves in depth-first order. It
     * focuses and loads the first match, and stores the rest only when some remain. With a single
     * match nothing is written, so the next Enter searches again.
     */
    private void getList(String RootStr, String searchText, TreeView tree) {
        TreeNode firstRoot = SerializationUtils.fromJsonString(RootStr, TreeNode.class);
        TreeNode searchTreefirstRoot = BuildTree.searchTree(searchText, firstRoot);
        // 递归获取树的叶子节点并生成数组
        List<TreeNode> list = getTreeNodes(searchTreefirstRoot, new ArrayList<>());
        if (!list.isEmpty()) {
            tree.focusNode(list.get(0));
            refreshList(list.get(0).getId());
            list.remove(0);
        }
        if (!list.isEmpty()) {
            getPageCache().put("FahEventRuleListPlugin" + searchText, SerializationUtils.toJsonString(list));
        }
    }

    /**
     * 递归获取树的叶子节点并生成数组
     *
     * @param searchTreeRoot 根节点
     */
    private List<TreeNode> getTreeNodes(TreeNode searchTreeRoot, List<TreeNode> list) {
        // Recurses into any child whose child list is non-null and collects children whose list is
        // null as leaves. A child with an empty but non-null list is entered and contributes
        // nothing.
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

    /**
     * Overwrites the standard tree-search cache for this page id: the match-node entry becomes a
     * one-element list holding an empty TreeNode, and the old search text entry is removed.
     */
    private void deprecatedStandardTips() {
        // 重置标准树搜索的缓存信息
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String s = SerializationUtils.toJsonString(Collections.singletonList(new TreeNode()));
        this.getPageCache().put(matchNodesCacheKey, s);
        this.getPageCache().remove(oldSearchTextCacheKey);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String field = event.getFieldName();
        // For group fields, the F7 lookup gets the same three conditions that
        // getSourceBillComboList uses for the combo: model type, voucher flag and app deploy
        // status "2".
        if (field.startsWith("group")) {
            QFilter modeltypeQfilter = new QFilter("modeltype","=", "BillFormModel");
            QFilter voucherQfilter = new QFilter("voucher","=", CheckBoxEnum.TRUE.getValue());
            QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");
            event.getQfilters().add(modeltypeQfilter);
            event.getQfilters().add(voucherQfilter);
            event.getQfilters().add(appFilter);
        }
    }
}
