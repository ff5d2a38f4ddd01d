/*
 * Field-picker form that shows the fields of the entity named in the JSON custom parameter "param"
 * as a tree and hands the chosen field back to the caller. A disabled root for that entity is
 * added on new data, and its children load on demand through queryTreeNodeChildren, using filters
 * read from the same parameter. A search replaces the whole tree with one built for the search
 * text, and clearing the search restores the root. Clicking a node fills fexpression and
 * ftranexpr. After beforeClick confirms that a deep enough node is focused, the OK button sends
 * the node id and ftranexpr to the parent and closes.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.v2.fah.utils.FahEntityMetaHelper;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.TreeBuildUtils;

public class FahBillFieldTree extends AbstractFormPlugin
        implements TreeNodeClickListener, SearchEnterListener, TreeNodeQueryListener {

    /**
     * Key of the tree control; every handler looks the tree up by this key.
     */
    private static final String LEFT_TREE = "treeviewap";

    private static Log logger = LogFactory.getLog(FahBillFieldTree.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        addRootNode();
    }

    /**
     * @description 增加根节点，即主实体。
     */
    private void addRootNode() {

        // 1、获取参数对象
        String param = (String) this.getView().getFormShowParameter().getCustomParam("param");
        // 2、获取树组件
        TreeView tv = getView().getControl(LEFT_TREE);
        // 3、若参数不为空，即加载主实体
        if (!StringUtils.isEmpty(param)) {
            // The parameter is parsed as a JSON map whose "entityType" entry names the main
            // entity; the same parse is repeated in each handler rather than kept.
            Map<String, Object> paramMap = JSON.parseObject(param, Map.class);
            if (!paramMap.isEmpty()) {
                MainEntityType srcMainET = EntityMetadataCache.getDataEntityType((String) paramMap.get("entityType"));
                // 4、构造树根节点
                TreeNode rootNode = new TreeNode();
                // The root id is the entity name, so expanding it reaches queryTreeNodeChildren
                // with this id and no parent id, which selects the first-level branch there.
                rootNode.setId(srcMainET.getName());
                rootNode.setText(srcMainET.getDisplayName().getLocaleValue());
                // The root starts with an empty child list; its children are added later by
                // queryTreeNodeChildren or replaced by a search tree.
                rootNode.setChildren(new ArrayList<>());
                rootNode.setDisabled(true);// 禁用根节点
                rootNode.setColor("#000000");
                // The root id is also cached under "rootNode", so beforeClick can refuse the
                // root's direct children.
                tv.addNode(rootNode);

                // 缓存标识
                getPageCache().put("rootNode", srcMainET.getName());
            }
        }
    }


    /**
     * @description 生成分布式缓存key值
     */
    private String getCacheKey() {
        // Key of this page's entry in the distributed "fi" cache: the account id and page id
        // joined by a colon, so each account and each open page gets its own entry.
        return (CacheKeyUtil.getAcctId() + ":" + getView().getPageId());
    }

    /**
     * Builds the full replacement tree for a search by adding the text to the parameter map as
     * "SearchText" and passing the map to EntityTreeUtil.getEntityFieldNodes; with no usable
     * parameter an empty TreeNode is returned.
     */
    private TreeNode getSearchNodes(String searchName) {
        // 1.获取参数对象
        String param = (String) getView().getFormShowParameter().getCustomParam("param");
        // 2.若参数不为空，即加载主实体
        if (!StringUtils.isEmpty(param)) {
            Map<String, Object> paramMap = JSON.parseObject(param, Map.class);
            if (!paramMap.isEmpty()) {
                paramMap.put("SearchText", searchName);
                // 3.树型分级节点构造
                return EntityTreeUtil.getEntityFieldNodes(paramMap);
            }
        }
        return new TreeNode();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DistributeSessionlessCache treeNodesCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("fi");
        // Removes this page's entry from the shared "fi" cache when the form closes, using the
        // same account-and-page key.
        treeNodesCache.remove(getCacheKey());
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        TreeView treeView = this.getView().getControl(LEFT_TREE);
        // The previous search text kept in the page cache decides whether the tree must be
        // rebuilt.
        String hisSearchText = getPageCache().get("searchText");

        if (!StringUtils.isEmpty(searchText)) {
            // The tree is rebuilt only when the text changed; entering the same text again does
            // nothing.
            if (!StringUtils.isEquals(hisSearchText, searchText)) {
                // 清空树
                treeView.deleteAllNodes();
                // 按搜索文本构造节点
                treeView.addNode(getSearchNodes(searchText));
            }
        } else if (!StringUtils.isEmpty(hisSearchText)) {
            // Clearing the box after an earlier search restores the tree from just the root;
            // clearing it when no search was active leaves the tree alone.
            treeView.deleteAllNodes();
            addRootNode();
        }
        // The text is stored even when empty, so the next search and registerListener see the
        // current state.
        getPageCache().put("searchText", searchText);
    }

    @Override
    public void registerListener(EventObject e) {
        // 获取搜索控件注册搜索事件
        Search search = getView().getControl("searchap");
        search.addEnterListener(this);

        TreeView treeView = getView().getControl(LEFT_TREE);
        treeView.addTreeNodeClickListener(this);
        // On-demand child loading is registered only while no search text is cached; while a
        // search is active, the tree comes from getSearchNodes and expansion requests are not
        // handled here.
        if (StringUtils.isEmpty(getPageCache().get("searchText"))) {
            treeView.addTreeNodeQueryListener(this);
        }

        // Only btnok is given a click listener, so beforeClick and click below apply to that
        // button.
        this.addClickListeners("btnok");
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView treeView = getView().getControl(LEFT_TREE);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        // The focused node id is a dot-separated path whose last segment becomes fexpression, e.g.
        // "entry.material.number" gives "number"; an id without dots is used whole.
        String[] LongNumber = nodeId.split("\\.");
        this.getModel().setValue("fexpression", LongNumber[LongNumber.length - 1]);

        // 1.获取参数对象
        String param = (String) this.getView().getFormShowParameter().getCustomParam("param");
        // 2.若参数不为空，拼接所选字段的完整显示名称
        if (!StringUtils.isEmpty(param)) {
            Map<String, Object> paramMap = JSON.parseObject(param, Map.class);
            if (!paramMap.isEmpty()) {
                StringBuilder longName = new StringBuilder();
                MainEntityType srcMainET = EntityMetadataCache.getDataEntityType((String) paramMap.get("entityType"));
                // The first path segment is looked up on the main entity, and if its parent is an
                // entry type, that entry's display name leads the displayed path.
                IDataEntityProperty prop = srcMainET.findProperty(LongNumber[0]);
                if (prop != null && prop.getParent() instanceof EntryType) {
                    longName.append(prop.getParent().getDisplayName().getLocaleValue()).append(".");
                }
                // findField calls the lambda for each field it reports for nodeId, appending its
                // display name and a dot; the trailing dot is then removed, so Details, Material
                // and Code become "Details.Material.Code".
                FahEntityMetaHelper.findField(srcMainET, nodeId, v -> longName.append(v.getDisplayName().getLocaleValue()).append("."));
                if (longName.length() > 0) {
                    longName.deleteCharAt(longName.lastIndexOf("."));
                }
                this.getModel().setValue("ftranexpr", longName);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        // 未选中具体字段时，不允许确定。
        TreeView treeView = getView().getControl(LEFT_TREE);
        Map<String, Object> node = treeView.getTreeState().getFocusNode();
        String rootNodeId = getPageCache().get("rootNode");

        // OK is refused when fexpression is empty, nothing is focused, the node has no parent id
        // (the root), or its parent is the cached root (first-level nodes such as headField or an
        // entry), so only nodes at least two levels below the root pass.
        if (StringUtils.isEmpty(this.getModel().getValue("fexpression"))
                || null == node || StringUtils.isEmpty(node.get("parentid"))
                || StringUtils.isEquals((String) node.get("parentid"), rootNodeId)) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个具体字段。", "FahBillFieldTree_1", "fi-ai-formplugin"));
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            TreeView treeView = getView().getControl(LEFT_TREE);
            String nodeId = treeView.getTreeState().getFocusNodeId();
            // The parent receives a two-element array: the full dotted node id and the display
            // path from ftranexpr.
            String[] returnData = new String[]{nodeId, (String) this.getModel().getValue("ftranexpr")};
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        String param = (String) this.getView().getFormShowParameter().getCustomParam("param");
        TreeView treeView = getView().getControl(LEFT_TREE);
        if (!StringUtils.isEmpty(param)) {
            Map<String, Object> paramMap = JSON.parseObject(param, Map.class);
            if (!paramMap.isEmpty()) {
                MainEntityType srcMainET = EntityMetadataCache.getDataEntityType((String) paramMap.get("entityType"));
                // Stays null when none of the branches below matches the expanded node.
                List<TreeNode> nodes = null;
                // 按字段类型过滤时使用的类型
                Class<?> fieldClassType = null;
                String dataType = null;
                try {
                    // dataType, when present, is a fully qualified class name loaded with
                    // Class.forName; if the class is not found, the error is logged and no type
                    // filter is applied.
                    dataType = (String) paramMap.get("dataType");
                    if (!StringUtils.isEmpty(dataType)) {
                        fieldClassType = Class.forName(dataType);
                    }
                } catch (ClassNotFoundException e) {
                    logger.error("Class<{}> not find, err: {}", dataType, ExceptionUtils.getExceptionStackTraceMessage(e));
                }

                // 是否需要按组织过滤
                boolean needFilterOrg = false;
                if (!StringUtils.isEmpty((paramMap.get("needOrg")))) {
                    // Only the text "true", in any letter case, turns org filtering on; any other
                    // value leaves it off.
                    needFilterOrg = "true".equalsIgnoreCase((String) paramMap.get("needOrg"));
                }
                String entryNumber = paramMap.get("entryNumber") != null ? (String) paramMap
                        .get("entryNumber") : null;
                String basePropType = paramMap.get("basePropType") != null ? (String) paramMap
                        .get("basePropType") : null;
                // Children are built down to maxLevel, which is 4 when absent; the value is cast
                // to int, so the JSON must hold it as an integer.
                int maxLevel = paramMap.get("maxLevel") == null ? 4 : (int) paramMap.get("maxLevel");
                HashSet<String> filterField = null;
                if (paramMap.get("filterField") != null) {
                    // The filterField collection is copied into a HashSet that is passed to every
                    // tree-building call below.
                    filterField = new HashSet<>((Collection) paramMap.get("filterField"));
                }

                String nodeId = (String) evt.getNodeId();
                // An empty parent id means the root itself is being expanded: first-level nodes
                // come from the main entity at level 0, and this is the only call that passes
                // true.
                if (StringUtils.isEmpty(evt.getParentNodeId())) {
                    nodes = TreeBuildUtils.getTreeNodesByParent(nodeId, srcMainET, "", 0, maxLevel, filterField,
                            fieldClassType, basePropType, true, entryNumber, needFilterOrg);
                } else if (nodeId.contains(".")) {
                    // 多级节点，若为基础资料则获取其下级字段
                    IDataEntityProperty prop = FahEntityMetaHelper.findFieldByFullPath(srcMainET, nodeId);
                    if (prop instanceof BasedataProp) {
                        srcMainET = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
                        nodes = TreeBuildUtils.getTreeNodesByParent(nodeId, srcMainET, nodeId, nodeId.split("\\.").length,
                                maxLevel, filterField, fieldClassType, basePropType, false, entryNumber, needFilterOrg);
                    }
                } else if ("headField".equals(nodeId)) { // 处理一级节点“单据头”
                    nodes = TreeBuildUtils.getTreeNodesByParent(nodeId, srcMainET, "", 0, maxLevel, filterField,
                            fieldClassType, basePropType, false, entryNumber, needFilterOrg);
                } else {
                    // A single-segment id that is an entry property gets its fields from that
                    // entry's entity, looked up in getAllEntities by the same key.
                    if (srcMainET.findProperty(nodeId) instanceof EntryProp) {
                        // 分录相关节点，按分录实体获取下级字段
                        nodes = TreeBuildUtils.getTreeNodesByParent(nodeId, (EntityType) srcMainET.getAllEntities().get(nodeId), "",
                                0, maxLevel, filterField, fieldClassType, basePropType, false, entryNumber, needFilterOrg);
                    } else { // 其他基础资料相关节点，将其转为MainEntityType实体，获取下级字段
                        // A single-segment base-data field loads its base entity and starts its
                        // children at level 1 with nodeId as prefix; a property of any other type
                        // gets no children.
                        IDataEntityProperty prop = srcMainET.findProperty(nodeId);
                        if (prop instanceof BasedataProp) {
                            MainEntityType type = EntityMetadataCache
                                    .getDataEntityType(((BasedataProp) prop).getBaseEntityId());
                            nodes = TreeBuildUtils.getTreeNodesByParent(nodeId, type, nodeId, 1, maxLevel, filterField,
                                    fieldClassType, basePropType, false, entryNumber, needFilterOrg);
                        }
                    }
                }
                treeView.addNodes(nodes);
            }
        }
    }

}
