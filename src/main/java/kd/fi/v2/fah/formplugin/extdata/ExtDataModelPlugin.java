/*
 * Drives a form for editing an extension data model: a left tree of field groups and a grid
 * (mainentry) that holds the fields of the one selected group. The whole model (DataModelCfg), the
 * per-parent sequence map, the group-number set, the tree-node map, the selected group and the
 * editable flag live as Base64 or plain strings in the page cache; every handler re-reads them
 * through the get* helpers and writes them back through the cache* helpers. afterCreateNewData
 * loads the model, fills the head fields and builds the tree with the system group shown.
 * Switching groups, saving, closing and opening dialogs first flush the grid rows into the
 * selected group through saveEntryFieldsToDataModel. Save, publish, edit, enable and disable go
 * through DataModelDaoImpl, and dialog results come back through closedCallBack and
 * confirmCallBack keyed by action ids.
 */
package kd.fi.v2.fah.formplugin.extdata;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.AiBillStructure;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.ai.util.AiEventClassEditUtil;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.GLUtil;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.CreateTypeEnum;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.constant.enums.DisPlayPropEnum;
import kd.fi.v2.fah.constant.enums.ExtDataModelSystemFieldEnum;
import kd.fi.v2.fah.constant.enums.FieldPropEnum;
import kd.fi.v2.fah.constant.enums.StatusEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.util.ExtDataModelUtils;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.FahSerializeHelper;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * @description: 扩展数据模型界面
 */
public class ExtDataModelPlugin extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, TreeNodeClickListener, SearchEnterListener {

    /**
     * 左侧分组树、明细分录
     */
    private static final String LEFT_TREE = "treeviewap";
    /**
     * Grid key; its rows are always the fields of the group named by GROUP_SELECTED, so the grid
     * never shows two groups at once.
     */
    private static final String MAIN_ENTRY = "mainentry";
    /**
     * 保存、预览、关闭、编辑、发布、启用、禁用
     */
    private static final String BAR_SAVE = "bar_save";
    private static final String BAR_PREVIEW = "bar_preview";
    private static final String BAR_CLOSE = "bar_close";
    private static final String BAR_EDIT = "bar_edit";
    private static final String BAR_PUBLISH = "bar_publish";
    private static final String BAR_ENABLE = "bar_enable";
    private static final String BAR_DISABLE = "bar_disable";
    /**
     * 批量新增
     */
    private static final String BATCH_ADD = "btn_batchadd";
    /**
     * 分录按钮
     */
    private static final String BTN_ADDROW = "btn_addrow";
    private static final String BTN_DELETEROW = "btn_deleterow";
    private static final String BTNEDIT = "btn_edit";
    private static final String BTNDELETE = "btn_delete";
    private static final String BTNADD = "btn_add";
    /**
     * 分组号和分组序号映射
     */
    private static final String GROUP_SEQ_MAP = "GROUP_SEQ_MAP";
    /**
     * Page-cache key for a Base64 map from model number to the field-reference map returned by
     * publish; the "show_vchtemp_ref" confirm reads it back to pass to the reference form.
     */
    private static final String VCH_TEMPLATE_REF = "VCH_TEMPLATE_REF";
    /**
     * REQUIRED_CONDITION holds a row's condition as CRCondition JSON; the _TAG column shows its
     * description and doubles as the click key and the close-callback action id of the condition
     * dialog.
     */
    private static final String REQUIRED_CONDITION = "requiredcondition";
    private static final String REQUIRED_CONDITION_TAG = "requiredcondition_tag";
    /**
     * Page-cache key for the set of lowercased last segments of group long numbers, kept in step
     * by add, edit and delete and handed to the group dialog as JSON.
     */
    private static final String GROUP_NUMBER = "GROUP_NUMBER";
    /**
     * 树的分组节点缓存值
     */
    private static final String TREENODE_CACHE = "TREENODE_CACHE";
    /**
     * 选中的分组ID
     */
    private static final String GROUP_SELECTED = "GROUP_SELECTED";

    private static final Log logger = LogFactory.getLog(ExtDataModelPlugin.class);
    /**
     * Page-cache key of the serialized DataModelCfg, the state that survives between requests; the
     * extDataModel field only mirrors it.
     */
    private static final String EXT_DATA_MODEL = "EXT_DATA_MODEL";
    /**
     * Holds "true" or "false"; an empty value means isEditable has not yet decided and will query
     * the publish status.
     */
    private static final String IS_EDITABLE = "IS_EDITABLE";
    /**
     * Id of the draft record that edit() found or created; refreshPageWithDraft switches the page
     * to it.
     */
    private static final String UNPUBLISHED_MODEL_ID = "UNPUBLISHED_MODEL_ID";
    private static final String FIELD_PROPERTY = "fieldproperty";
    /**
     * Working copy reassigned by every getExtDataModel call, so nested helpers replace it; edits
     * survive a request only after cacheExtDataModel.
     */
    private DataModelCfg extDataModel;

    /**
     * Wires the tree, toolbar items, search box and click targets to this plugin, and narrows the
     * two reference pickers before they open.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = this.getView().getControl(LEFT_TREE);
        tree.addTreeNodeClickListener(this);
        this.addItemClickListeners(BAR_SAVE, BAR_PREVIEW, BAR_CLOSE, BAR_PUBLISH, BAR_ENABLE,BAR_DISABLE);
        this.addClickListeners(REQUIRED_CONDITION_TAG, FIELD_PROPERTY);
        Toolbar mbar = this.getControl("itembar");
        mbar.addItemClickListener(this);
        Search search = this.getControl(("searchap"));
        search.addEnterListener(this);
        BasedataEdit baseprop = this.getControl("baseprop");
        baseprop.addBeforeF7SelectListener(evt -> {
            // The base-data picker lists only entities of model type BaseFormModel whose number is
            // not in the list AiEventClassEditUtil returns for this page.
            QFilter filter = new QFilter("modeltype", "=", "BaseFormModel");
            List<String> numbers = AiEventClassEditUtil.getBasedataInfoWithoutExt(getView().getPageId());
            QFilter typeFilter = new QFilter("number", "not in", numbers);
            filter.and(typeFilter);
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            list.getListFilterParameter().setFilter(filter);
        });
        BasedataEdit assistprop = this.getControl("assistprop");
        assistprop.addBeforeF7SelectListener(evt -> {
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            // The assist-data picker is given ContextUtil.getUserId() as its org id.
            list.setUseOrgId(ContextUtil.getUserId());
        });
    }

    /**
     * Order matters: initExtDataModel fills the cache that setPageData and initUserInfo read,
     * initLeftTree uses isRealEdit so a copy still loads the source groups from the database, and
     * switchModelStatus runs last. refreshPageWithDraft calls this again with a null event to
     * reload the page for a new id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initExtDataModel();
        setPageData();
        initUserInfo();
        initLeftTree(isRealEdit());
        switchModelStatus(isEditable());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // In copy mode the cached model drops its id and master id and is replaced by the result
        // of DataModelUtils.updateDataModel, so it carries no identity of the source record.
        if (this.getView().getFormShowParameter().getCustomParam("isCopy") != null) {
            DataModelCfg dataModel=getExtDataModel();
            dataModel.setId(null);
            dataModel.setMasterId(null);
            cacheExtDataModel(DataModelUtils.updateDataModel(dataModel));
        }
    }


    /**
     * The enable list omits "number" and the disable list omits BTNEDIT, so enabling leaves the
     * number field as it was and disabling leaves the group edit button as it was.
     */
    private void switchModelStatus(Boolean flag) {
        if (flag) {
            this.getView().setEnable(flag, "name", "group", "templateno",
                    "description", "apifield", "isenable",BTNADD, BTNEDIT, BTNDELETE,
                    BAR_SAVE, BATCH_ADD,BTN_ADDROW,BAR_PUBLISH);
        } else {
            this.getView().setEnable(flag, "number", "name", "group", "templateno",
                    "description","apifield", "isenable", BTNADD, BTNDELETE,
                    BAR_SAVE, BATCH_ADD,BTN_ADDROW,BAR_PUBLISH);

        }
    }

    /**
     * Decides read-only state in priority order: a viewVersion parameter forces false and hides
     * the toolbar; otherwise the cached flag wins; otherwise a published model counts as not
     * editable and the answer is cached. Example: opening a published model caches "false", and
     * edit() later flips it to "true" through refreshPageWithDraft.
     */
    private boolean isEditable() {
        if (this.getView().getFormShowParameter().getCustomParam("viewVersion") != null) {
            this.getPageCache().put(IS_EDITABLE, "false");
            this.getView().setVisible(Boolean.FALSE, BAR_PREVIEW, BAR_EDIT, BAR_ENABLE, BAR_DISABLE, BAR_PUBLISH, BAR_SAVE);
            return false;
        }
        String status = this.getPageCache().get(IS_EDITABLE);
        if (StringUtils.isEmpty(status)) {
            boolean publishedStatus = DataModelDaoImpl.isPublishedStatus(getModelId());
            this.getPageCache().put(IS_EDITABLE, ObjectConverterFactory.getString(!publishedStatus));
            return !publishedStatus;
        }
        return ObjectConverterFactory.getBoolean(status);
    }

    private void setPageData() {
        extDataModel = this.getExtDataModel();
        // Runs only when an id was passed; a new model leaves the head fields untouched.
        if (getRealModelId() != null) {
            // Copy mode: number, name and version are blanked so the copy needs its own, while
            // group, template and description carry over from the source.
            if (getModelId() == null) {
                extDataModel.setNumber(null);
                extDataModel.setName(null);
                extDataModel.setVersion(null);
            }
            this.getModel().setValue("number", extDataModel.getNumber());
            this.getModel().setValue("name", extDataModel.getName());
            this.getModel().setValue("creator", extDataModel.getCreatorId());
            this.getModel().setValue("versionnum", extDataModel.getVersion());
            this.getModel().setValue("group", extDataModel.getGroup());
            this.getModel().setValue("templateno", extDataModel.getTemplateno());
            this.getModel().setValue("description", extDataModel.getDescription());
        }
    }

    private Long getModelId() {
        // Returns null in copy mode so the copy behaves as an unsaved model; getRealModelId
        // ignores isCopy and is used wherever the source data must still be loaded.
        if (this.getView().getFormShowParameter().getCustomParam("isCopy") != null){
            return null;
        }
        return ObjectConverterFactory.getLong(this.getView().getFormShowParameter().getCustomParam("id"));
    }

    private Long getRealModelId(){
        return ObjectConverterFactory.getLong(this.getView().getFormShowParameter().getCustomParam("id"));
    }

    /**
     * 初始化模型的数据
     */
    private void initExtDataModel() {
        // Loads by the real id, so a copy starts from the source's model and group numbers; the
        // pair's key is the model and its value the group-number set.
        PairTuple<DataModelCfg, Set<String>> pair = DataModelDaoImpl.loadFromDBById(getRealModelId());
        cacheGroupNumberMap(pair.getValue());
        cacheExtDataModel(pair.getKey());
    }

    /**
     * Returns a freshly deserialized map, or an empty one that is cached at once; callers must
     * call cacheGroupSeqMap after changing it or the change is lost. Keys are parent long numbers,
     * values the highest child sequence seen.
     */
    private Map<String, Integer> getGroupSeqMap() {
        Map<String, Integer> groupSeq;
        if (!StringUtils.isEmpty(this.getPageCache().get(GROUP_SEQ_MAP))) {
            groupSeq = SerializationUtils.deSerializeFromBase64(this.getPageCache().get(GROUP_SEQ_MAP));
        } else {
            cacheGroupSeqMap((groupSeq = new HashMap<>(10)));
        }
        return groupSeq;
    }

    /**
     * Same lazy pattern as getGroupSeqMap for the group-number set; mutations need
     * cacheGroupNumberMap.
     */
    private Set<String> getGroupNumberSet() {
        Set<String> groupNumber;
        if (!StringUtils.isEmpty(this.getPageCache().get(GROUP_NUMBER))) {
            groupNumber = SerializationUtils.deSerializeFromBase64(this.getPageCache().get(GROUP_NUMBER));
        } else {
            cacheGroupNumberMap((groupNumber = new HashSet<>()));
        }
        return groupNumber;
    }

    /**
     * Each call deserializes a new instance and assigns it to the field, discarding any uncached
     * change made to the previous field object; an empty cache yields a new empty model that is
     * cached immediately.
     */
    private DataModelCfg getExtDataModel() {
        if(!StringUtils.isEmpty(this.getPageCache().get(EXT_DATA_MODEL))) {
            extDataModel = SerializationUtils.deSerializeFromBase64(this.getPageCache().get(EXT_DATA_MODEL));
        }else{
            extDataModel=new DataModelCfg();
            cacheExtDataModel(extDataModel);
        }
        return extDataModel;
    }

    private void cacheExtDataModel(DataModelCfg extDataModel) {
        this.getPageCache().put(EXT_DATA_MODEL,SerializationUtils.serializeToBase64(extDataModel));
    }

    private void cacheGroupSeqMap(Map<String, Integer> groupSeqMap) {
        this.getPageCache().put(GROUP_SEQ_MAP,SerializationUtils.serializeToBase64(groupSeqMap));
    }

    private void cacheGroupNumberMap(Set<String> groupNumber) {
        this.getPageCache().put(GROUP_NUMBER,SerializationUtils.serializeToBase64(groupNumber));
    }

    /**
     * A null or zero id counts as unsaved; in copy mode getModelId is null, so a copy is treated
     * as new here.
     */
    private boolean isEdit(){
        Long id=getModelId();
        if(id==null||id==0L){
            return false;
        }
        return true;
    }

    /**
     * Like isEdit but ignores copy mode, so a copy still counts as having a source record.
     */
    private boolean isRealEdit(){
        Long id=getRealModelId();
        if(id==null||id==0L){
            return false;
        }
        return true;
    }
    /**
     * 初始化左侧分组树
     *
     * @param loadFromDB
     */
    private void initLeftTree(boolean loadFromDB) {
        // Rebuilds the tree from nothing: from database groups when loadFromDB is true, otherwise
        // one root per default group except CUSTOM. Either way the system group ends up focused
        // and shown, and the node map and sequence map are cached at the end.
        TreeView tree = this.getView().getControl(LEFT_TREE);
        //删除所有节点
        tree.deleteAllNodes();
        Map<String, Integer> getGroupSeqMap = this.getGroupSeqMap();
        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        extDataModel = this.getExtDataModel();
        if (loadFromDB) { //从数据库加载树
            DynamicObjectCollection groups = DataModelDaoImpl.queryDataGroupsByModelId(getRealModelId());
            Map<String, List<DynamicObject>> groupMap = new HashMap<>();
            List<DynamicObject> roots = new LinkedList<>();
            //按上级分组归类，无上级的为根节点
            for (DynamicObject group : groups) {
                // Groups with a parent long number are filed under it; groups without one become
                // roots.
                String parentNumber = group.getString("parent.longnumber");
                int seq = group.getInt("dseq");
                if (!StringUtils.isEmpty(parentNumber)) {
                    // Keeps the largest dseq per parent; children arriving with dseq 2, 5, 4 leave
                    // 5 recorded.
                    if (getGroupSeqMap.get(parentNumber) == null||getGroupSeqMap.get(parentNumber)<seq) {
                        getGroupSeqMap.put(parentNumber, seq);
                    }
                    List<DynamicObject> list = groupMap.get(parentNumber);
                    if (list == null) {
                        list = new ArrayList<>(1);
                        list.add(group);
                    }else {
                        list.add(group);
                    }
                    groupMap.put(parentNumber, list);
                    continue;
                }
                roots.add(group);
            }
            for (DynamicObject dyn : roots) {
                TreeNode root = new TreeNode();
                // Default groups get their enum text as label, other roots their stored group
                // name.
                DefaultDataFieldGroupEnum groupEnum = DefaultDataFieldGroupEnum.getEnumByNumber(dyn.getString("longnumber"));
                root.setText(null != groupEnum ? groupEnum.getValue() : dyn.getString("groupname"));
                root.setId(dyn.getString("longnumber"));
                root.setLongNumber(dyn.getString("longnumber"));
                // Node map keys are lowercased here, and search compares lowercased input against
                // them.
                treeNodeMap.put(root.getId().toLowerCase(),root);
                buildSingleTree(root, groupMap,treeNodeMap);
                tree.addNode(root);
                // Expands every long number that has children, repeated once per root.
                for (String key : groupMap.keySet()) {
                    tree.expand(key);
                }
                if (DefaultDataFieldGroupEnum.SYSTEM.getKey().equals(dyn.getString("groupnumber"))) {
                    tree.focusNode(root);
                    switchEntryItemBar(false);
                    // isCheckOut false: no previous group exists yet, so nothing is flushed before
                    // the grid is filled.
                    buildEntryByGroupInfo(DefaultDataFieldGroupEnum.SYSTEM.getKey(), extDataModel, false);
                    this.getPageCache().put(GROUP_SELECTED, DefaultDataFieldGroupEnum.SYSTEM.getKey());
                }
            }
        } else { //新增
            for (DefaultDataFieldGroupEnum group : DefaultDataFieldGroupEnum.values()) {
                // CUSTOM is not a root, so a new model starts with the remaining default groups
                // only.
                if (DefaultDataFieldGroupEnum.CUSTOM != group) {
                    TreeNode root = new TreeNode();
                    root.setText(new LocaleString(group.getValue()).getLocaleValue());
                    root.setId(group.getKey());
                    treeNodeMap.put(root.getId().toLowerCase(),root);
                    tree.addNode(root);
                    if (group == DefaultDataFieldGroupEnum.SYSTEM) {
                        tree.focusNode(root);
                        switchEntryItemBar(false);
                        buildEntryByGroupInfo(DefaultDataFieldGroupEnum.SYSTEM.getKey(), extDataModel, false);
                        this.getPageCache().put(GROUP_SELECTED, DefaultDataFieldGroupEnum.SYSTEM.getKey());
                    }
                }
            }
        }
        // Both maps are replaced wholesale, dropping entries from any earlier tree build.
        cacheTreeNodeMap(treeNodeMap);
        cacheGroupSeqMap(getGroupSeqMap);
    }

    private void cacheTreeNodeMap(Map<String, TreeNode> treeNodeMap) {
        this.getPageCache().put(TREENODE_CACHE,SerializationUtils.serializeToBase64(treeNodeMap));
    }

    /**
     * Depth-first: children are found by the father's long number, each child's subtree is built
     * before it is attached, and recursion stops at a node with no children in groupMap.
     */
    private void buildSingleTree(TreeNode father, Map<String, List<DynamicObject>> groupMap,Map<String, TreeNode> treeNodeMap) {
        List<DynamicObject> sons = groupMap.get(father.getLongNumber());
        if (CollectionUtils.isEmpty(sons)) {
            return;
        }
        for (DynamicObject son : sons) {
            TreeNode sonNode = new TreeNode();
            sonNode.setText(son.getString("groupname"));
            sonNode.setId(son.getString("longnumber"));
            sonNode.setLongNumber(son.getString("longnumber"));
            sonNode.setParentid(father.getId());
            treeNodeMap.put(sonNode.getId().toLowerCase(), sonNode);
            buildSingleTree(sonNode, groupMap,treeNodeMap);
            father.addChild(sonNode);
        }
    }

    /**
     * A read-only model overrides the flag, so row delete and move stay disabled whatever the
     * caller asks.
     */
    private void switchEntryItemBar(Boolean flag) {
        if(!isEditable()){
            flag=Boolean.FALSE;
        }
        this.getView().setEnable(flag, BTN_DELETEROW, "btn_moveup", "btn_movedown");
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        String nodeId = (String) evt.getNodeId();
        DefaultDataFieldGroupEnum node = DefaultDataFieldGroupEnum.getEnumByNumber(nodeId);
        // A KDBizException, raised when flushing the grid finds blank or duplicate field numbers,
        // cancels the click before being rethrown, so the tree does not move off the current
        // group.
        try {
            treeNodeClick(node, nodeId);
        } catch (KDBizException e) {
            evt.setCancel(true);
            throw e;
        }
    }

    /**
     * Reselecting the current group returns early so the grid is not rebuilt from the model and
     * unsaved rows stay. SYSTEM and ordinary groups go through buildEntryByGroupInfo, which
     * flushes the old group first; HEAD and ENTRY roots flush, then show an empty grid, as fields
     * cannot be added there.
     */
    private void treeNodeClick(DefaultDataFieldGroupEnum clickNode, String nodeId) {
        TreeView treeview = this.getView().getControl(LEFT_TREE);
        // Focus needs only the node id, so a bare TreeNode carrying just the id is enough.
        TreeNode focusNode = new TreeNode();
        focusNode.setId(nodeId);
        treeview.expand(nodeId); //展开分组树
        treeview.focusNode(focusNode);
        extDataModel = this.getExtDataModel();
        String selectedGroup = this.getPageCache().get(GROUP_SELECTED);
        if (nodeId.equals(selectedGroup)) {
            return;
        } else {
            switch (clickNode) {
                case SYSTEM:
                    buildEntryByGroupInfo(nodeId, extDataModel, true);
                    switchEntryItemBar(Boolean.FALSE);
                    break;
                case HEAD:
                case ENTRY:
                    // The flush runs before GROUP_SELECTED changes, so a validation error leaves
                    // the selection on the old group.
                    saveEntryFieldsToDataModel(selectedGroup);
                    switchEntryItemBar(false);
                    clearEntryEntity();
                    this.getPageCache().put(GROUP_SELECTED, nodeId);
                    break;
                default:
                    buildEntryByGroupInfo(nodeId, extDataModel, true);
                    switchEntryItemBar(Boolean.TRUE);
                    break;
            }
        }
    }

    private void clearEntryEntity() {
        this.getModel().deleteEntryData(MAIN_ENTRY);
    }

    /**
     * 根据分组信息创建分录信息
     *
     * @param nodeId
     * @param extDataModel
     */
    private void buildEntryByGroupInfo(String nodeId, DataModelCfg extDataModel, boolean isCheckOut) {
        // When isCheckOut is set and another group was selected, that group's rows are flushed
        // first; clearing before that would lose them. The grid is then emptied and refilled row
        // by row in the collection's order, and finally cells are locked per row.
        String selectedGroup = this.getPageCache().get(GROUP_SELECTED);
        //保存前一个分组的信息
        if (isCheckOut && selectedGroup != null && !selectedGroup.equals(nodeId)) {
            saveEntryFieldsToDataModel(selectedGroup);
        }
        this.getPageCache().put(GROUP_SELECTED,nodeId);
        clearEntryEntity();
        //获取当前分组的分录
        DataModelFieldCollection fieldEntrys = extDataModel.get(nodeId);
        boolean isSystemFieldGroup = DefaultDataFieldGroupEnum.SYSTEM.getKey().equals(nodeId);
        if (fieldEntrys != null && !fieldEntrys.isEmpty()) {
            this.getModel().batchCreateNewEntryRow(MAIN_ENTRY, fieldEntrys.size());
            int index = 0;
            for (DataModelFieldCfg fieldEntry : fieldEntrys) {
                this.getModel().setValue("fieldnumber", fieldEntry.getNumber(), index);
                String fieldName = null;
                //如果是系统字段，则使用枚举设置字段名称
                if (isSystemFieldGroup) {
                    // System field names come from ExtDataModelSystemFieldEnum; an unknown number
                    // falls back to the stored name.
                    fieldName = ExtDataModelSystemFieldEnum.getNameByNumber(fieldEntry.getNumber());
                }
                this.getModel().setValue("fieldname", null != fieldName ? fieldName : fieldEntry.getName(), index);
                this.getModel().setValue("createtype", fieldEntry.getCreateType(), index);
                this.getModel().setValue("isenable", fieldEntry.getEnable(), index);
                this.getModel().setValue("apifield", fieldEntry.getApifield(), index);
                if (fieldEntry.getDataType() != null) {
                    this.getModel().setValue("datatype", fieldEntry.getDataType().getCode(), index);
                    // Only the reference column that matches the data type is filled; the other
                    // stays empty.
                    if (DataValueTypeEnum.BaseProp == fieldEntry.getDataType()) {
                        this.getModel().setValue("baseprop", fieldEntry.getRefBaseProp(), index);
                    } else if (DataValueTypeEnum.AssistProp == fieldEntry.getDataType()) {
                        this.getModel().setValue("assistprop", fieldEntry.getRefAssistProp(), index);
                    }
                }
                this.getModel().setValue("visible", fieldEntry.isVisible(), index);
                this.getModel().setValue("required", fieldEntry.isRequired(), index);
                String requiredCondition = fieldEntry.getRequiredCondition();
                if (!StringUtils.isEmpty(requiredCondition)) {
                    // The stored JSON is parsed only to show its description in the tag column;
                    // the JSON itself goes to the hidden column.
                    CRCondition condition = SerializationUtils.fromJsonString(requiredCondition, CRCondition.class);
                    this.getModel().setValue(REQUIRED_CONDITION, requiredCondition, index);
                    this.getModel().setValue(REQUIRED_CONDITION_TAG, condition.getExprDesc(), index);
                }
                if (fieldEntry.getProps() != null) {
                    DataModelFieldPropCfg[] props = fieldEntry.getProps().getValues();
                    // fieldproperty_link keeps the props as a JSON array for saving, while
                    // fieldproperty shows the readable summary from getFieldProperty.
                    this.getModel().setValue("fieldproperty_link",props != null ? JSON.toJSONString(props) : null, index);
                    this.getModel().setValue(FIELD_PROPERTY, props != null ? getFieldProperty(props) : null, index);
                }else{
                    this.getModel().setValue("fieldproperty_link",null, index);
                    this.getModel().setValue(FIELD_PROPERTY, null, index);
                }
                index++;
            }
            for (int i = 0; i < fieldEntrys.size(); i++) {
                // Read-only models lock every column; editable system rows lock all but visible
                // and the two property columns, so only those can change on system fields.
                if (!isEditable()) {
                    this.getView().setEnable(Boolean.FALSE, i, "fieldnumber", "fieldname",
                            "createtype", "apifield","isenable", "datatype", "baseprop", "assistprop", "fieldproperty",
                            "fieldproperty_link", "visible", "required",REQUIRED_CONDITION_TAG);
                } else {
                    if (isSystemFieldGroup) {
                        this.getView().setEnable(Boolean.FALSE, i, "fieldnumber", "fieldname",
                                "createtype", "apifield", "isenable", "datatype",  "baseprop", "assistprop", "required",REQUIRED_CONDITION_TAG);
                    }
                }
            }
        }
    }

    /**
     * Accepts either a props JSON string or a DataModelFieldPropCfg array and renders
     * "label:value" pairs joined by ';'. Null input, a string that parses to null values, or an
     * empty array gives "". Example: a maxlength prop "50" and a display prop give
     * "maxlength-label:50;display-label:display-name".
     */
    private String getFieldProperty(Object props) {
        StringBuilder stringBuilder = new StringBuilder();
        if(props!=null){
            if(props instanceof String){
                // Strings are parsed through DataModelUtils so the same renderer serves stored
                // JSON and in-memory arrays.
                props=DataModelUtils.fromJsonToDataModelField((String)props).getValues();
                if(props==null){
                    return stringBuilder.toString();
                }
            }
            if(props instanceof DataModelFieldPropCfg[] && ((DataModelFieldPropCfg[])props).length==0){
                return stringBuilder.toString();
            }
            boolean needToAppendSpliter = false;
            for (DataModelFieldPropCfg prop : (DataModelFieldPropCfg[])props) {
                // The cast requires each prop value to be a String or null.
                String value = (String) prop.getPropValue();
                if (prop.getName().equals(FieldPropEnum.DISPLAY.getNumber())) {
                    // Display values are replaced by their DisPlayPropEnum name; default-value
                    // designs show their "name" entry instead of the raw value.
                    value = DisPlayPropEnum.getNameByNumber(value);
                } else if(prop.getName().equals(FieldPropEnum.DEFVALUEDESIGN.getNumber())){
                    value=prop.valueByProp("name");
                }
                // The separator goes before every pair but the first, so there is no leading or
                // trailing ';'.
                if (!needToAppendSpliter) {
                    needToAppendSpliter = true;
                } else {
                    stringBuilder.append(';');
                }
                FieldPropEnum propEnum = FieldPropEnum.getEnumByNumber(prop.getName());
                // Known props use the FieldPropEnum label; unknown ones fall back to their own
                // description.
                stringBuilder.append(null != propEnum ? propEnum.getName() : prop.getDescription()).append(':').append(value);
            }
        }
        return stringBuilder.toString();
    }

    private void initUserInfo() {
        // A null or zero creator, as on a new model, means the current user is shown.
        Long creatorId = getExtDataModel().getCreatorId();
        if (creatorId == null || creatorId == 0L) {
            creatorId = UserServiceHelper.getCurrentUserId();
        }
        DynamicObject userInfo = DataModelDaoImpl.queryUserInfo(creatorId);
        // No user record leaves the three labels unchanged.
        if (userInfo == null) {
            return;
        }
        Label personname = this.getControl("personname");
        Label persondpt = this.getControl("persondpt");
        Label personphone = this.getControl("personphone");
        personname.setText(userInfo.getString("name"));
        // Department comes from the user's entry rows via the path entryentity.dpt.name.
        persondpt.setText(userInfo.getString("entryentity.dpt.name"));
        personphone.setText(userInfo.getString("phone"));
    }

    /**
     * Runs after the platform has executed an operation, dispatching on its key; unknown keys do
     * nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operateInfo = (FormOperate)args.getSource();
        String keyName = operateInfo.getOperateKey();
        switch (keyName) {
            case "preview":
                preView();
                break;
            case "edit":
                edit();
                break;
            case "publish":
                // Publish saves first and publishes only if the save succeeded, so the published
                // record matches the screen.
                if(saveModel()) {
                    publish();
                }
                break;
            case "enabledonothing" :
                enable();
                break;
            case "disenable":
                disable();
                break;
            case "newentry":
                // 新增分录的创建类型默认为自定义
                EntryGrid entryGrid = this.getView().getControl(MAIN_ENTRY);
                // Requires at least one selected row; the new row is taken to be the first
                // selection and marked as custom.
                int[] selectRows = entryGrid.getSelectRows();
                this.getModel().setValue("createtype",CreateTypeEnum.CUSTOM.getName(),selectRows[0]);
                break;
        }

    }

    /**
     * Flushes head fields and the current group into the cache, validates the whole model, then
     * saves. Grid validation errors escape as KDBizException before any database call. Returns
     * true only after a successful save.
     */
    private boolean saveModel() {
        saveHeadInfoToDataModel();
        saveEntryFieldsToDataModel(this.getPageCache().get(GROUP_SELECTED));
        extDataModel = this.getExtDataModel();
        List<String> errorMsgList=ExtDataModelUtils.validateCanSave(extDataModel);
        if(errorMsgList.isEmpty()) {
            try {
                long id=DataModelDaoImpl.save(extDataModel);
                // The new id goes into the cached show parameters and isCopy is cleared, so later
                // requests see a saved model: getModelId returns the id and isEdit becomes true.
                this.getView().getFormShowParameter().setCustomParam("id",id);
                this.getView().getFormShowParameter().setCustomParam("isCopy",null);
                this.getView().cacheFormShowParameter();
                extDataModel.setId(id);
                // The master id is read back from the database because save returns only the
                // record id.
                extDataModel.setMasterId(DataModelDaoImpl.queryMasterIdById(id));
                cacheExtDataModel(extDataModel);
                this.getView().setEnable(Boolean.TRUE, BAR_PREVIEW);
                return true;
            } catch (KDBizException e) {
                // DAO failures are shown as a notification and reported as false instead of being
                // rethrown.
                this.getView().showErrorNotification(e.getMessage());
            }
            return false;
        }else{
            // 验证保存失败，弹窗提示
            StringBuilder errorText = new StringBuilder();
            // Messages are concatenated with no separator between them.
            for(String s:errorMsgList){
                errorText.append(s);
            }
            // Validation failures open the modal operation-result form with the joined messages
            // instead of a notification.
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("bos_operationresult");
            parameters.setShowTitle(false);
            parameters.setCustomParam("title", ResManager.loadKDString("保存失败", "ExtDataModelPlugin_40", "fi-ai-formplugin", new Object[0]));
            parameters.setCustomParam("errorMsg",errorText.toString());
            this.getView().showForm(parameters);
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case BAR_SAVE:
                // Save checks the license, saves, then asks whether to publish; the answer arrives
                // in confirmCallBack under "needed_publish".
                LicenseUtil.checkFahLicenseWithTips(this.getView());
                if (saveModel()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ExtDataModelPlugin_62", "fi-ai-formplugin", new Object[0]));
                    String msg = String.format(ResManager.loadKDString("当前仅保存修改后模型草稿，只有发布状态才能按照修改后模型传入数据，是否需要发布？",
                            "ExtDataModelPlugin_1","fi-ai-formplugin",new Object[0]));
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                            "needed_publish", this);
                    this.getView().showConfirm(msg,MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }
                break;
            case BATCH_ADD:
                add();
                break;
            case BAR_CLOSE:
                close();
                break;
        }
    }


    private void publish() {
        Long modelId = getModelId();
        // If the loaded record is already published, the master's unpublished record is published
        // instead.
        DynamicObject model = DataModelDaoImpl.loadSingleDataModelById(modelId);
        if(DataModelDaoImpl.isPublishedStatus(modelId)){
            model=DataModelDaoImpl.queryUnpublishedRecord(model.getLong("masterid"));
        }
        // The result encodes the outcome: null means published, a String is an error message, and
        // a Map holds the voucher-template references that block publishing.
        Object publish = DataModelDaoImpl.publish(model);
        if (publish == null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。","ExtDataModelPlugin_2","fi-ai-formplugin",new Object[0]));
            // After publishing, the page turns read-only, the row bar and head locks follow, and
            // the system group is reloaded.
            this.getPageCache().put(IS_EDITABLE, "false");
            switchEntryItemBar(Boolean.FALSE);
            switchModelStatus(isEditable());
            // Clearing the selection stops treeNodeClick's same-group early return, so SYSTEM is
            // rebuilt even when it was already selected.
            this.getPageCache().remove(GROUP_SELECTED);
            treeNodeClick(DefaultDataFieldGroupEnum.SYSTEM, DefaultDataFieldGroupEnum.SYSTEM.getKey());
            updateVersionNum();
        } else if (publish instanceof String) {
            this.getView().showErrorNotification((String) publish);
        } else if (publish instanceof Map) {
            // References are keyed by a Long with the referenced field numbers as values; wrapping
            // them under the model number gives the shape the reference form reads.
            Map<Long, Set<String>> result = (Map<Long, Set<String>>)publish;
            Map<String, Map<Long, Set<String>>> map = Collections.singletonMap(model.getString("number"), result);
            this.getPageCache().put(VCH_TEMPLATE_REF, SerializationUtils.serializeToBase64(map));
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                    "show_vchtemp_ref", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("关闭","ExtDataModelPlugin_3","fi-ai-formplugin",new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("查看模板引用","ExtDataModelPlugin_4","fi-ai-formplugin",new Object[0]));
            // Field numbers from all keys are merged into one HashSet, so duplicates appear once
            // and their order in the message is unspecified.
            Set<String> fields = new HashSet<>(16);
            result.values().stream().forEach(o1->fields.addAll(o1));
            String numberFormat=ResManager.loadKDString("【字段编码：%s】","ExtDataModelPlugin_70","fi-ai-formplugin",new Object[0]);
            String nameFormat=ResManager.loadKDString("<字段名称：%s>","ExtDataModelPlugin_71","fi-ai-formplugin",new Object[0]);
            StringBuilder sb=new StringBuilder();
            // Field names are looked up in the model as the DAO cache returns it, by the model's
            // number.
            DataModelCfg ExtDataModel1 = DataModelDaoImpl.loadModelFromCache(getExtDataModel().getNumber());
            for (String field : fields) {
                String fieldName = String.format(nameFormat, ExtDataModelUtils.getFieldNameByNumber(field,ExtDataModel1));
                field = String.format(numberFormat, field);
                sb.append(field).append(fieldName).append("、");
            }
            // Drops the separator left after the last field.
            sb.deleteCharAt(sb.lastIndexOf("、"));
            String msg = String.format(ResManager.loadKDString("凭证模板中存在引用字段“%s”，请先删除引用。",
                    "ExtDataModelPlugin_5","fi-ai-formplugin",new Object[0]), sb);
            // Custom button captions map Cancel to close and Yes to viewing the references; Yes
            // opens the reference form in confirmCallBack.
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        }

    }

    private void updateVersionNum() {
        extDataModel = this.getExtDataModel();
        // Looks the model up by number to pick up the id and version the publish produced, then
        // repoints the "id" parameter so later calls act on that record.
        DynamicObject model = DataModelDaoImpl.queryDataModelByNumber(extDataModel.getNumber());
        extDataModel.setId(model.getLong("id"));
        extDataModel.setVersion(model.getInt("versionnum"));
        this.getModel().setValue("versionnum", extDataModel.getVersion());
        cacheExtDataModel(extDataModel);
        this.getView().getFormShowParameter().setCustomParam("id",extDataModel.getId());
        this.getView().cacheFormShowParameter();
    }

    private void enable() {
        // A model without an id cannot be enabled; the flag is read as the strings "1" and "0".
        Long modelId = getModelId();
        if(null==modelId){
            this.getView().showTipNotification(ResManager.loadKDString("数据尚未保存，不允许启用。", "ExtDataModelPlugin_6", "fi-ai-formplugin", new Object[0]));
            return;
        }
        DynamicObject model = DataModelDaoImpl.loadSingleDataModelById(modelId);
        if (model.getString("enable").equals("1")) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已为启用状态。", "ExtDataModelPlugin_7", "fi-ai-formplugin", new Object[0]));
            return;
        }
        // 获取模型编码
        String number = model.getString("number");
        // 添加分布式事务锁
        String lockKey = getLockKey(number);
        // The per-number lock is held for the rest of the block and released by
        // try-with-resources; failing to get it raises an error instead of waiting.
        try(DLock lock = DLock.create(lockKey).fastMode()) {
            if (!lock.tryLock()) {
                throw new KDBizException(ResManager.loadKDString("分布式事务锁加锁失败。", "ExtDataModelPlugin_10", "fi-ai-formplugin", new Object[0]));
            }
            // Only a published model is switched on; other statuses get a tip and nothing changes.
            if (!model.getString("status").equals(StatusEnum.PUBLISHED.getCode())) {
                this.getView().showTipNotification(ResManager.loadKDString("只有发布状态的模型才能启用。", "ExtDataModelPlugin_8", "fi-ai-formplugin", new Object[0]));
                return;
            }
            if (model.getString("enable").equals("0")) {
                DataModelDaoImpl.switchEnable("1", modelId);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("已启用。", "ExtDataModelPlugin_9", "fi-ai-formplugin", new Object[0]));
        }catch (Exception e){
            throw e;
        }
    }

    private void disable() {
        // Mirrors enable: needs a saved id, reports an already-disabled model, and switches under
        // the same per-number lock.
        Long modelId = getModelId();
        if(null==modelId){
            this.getView().showTipNotification(ResManager.loadKDString("数据尚未保存，不允许禁用。", "ExtDataModelPlugin_11", "fi-ai-formplugin", new Object[0]));
            return;
        }
        DynamicObject model = DataModelDaoImpl.loadSingleDataModelById(getModelId());
        if (model.getString("enable").equals("0")) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已为禁用状态。", "ExtDataModelPlugin_12", "fi-ai-formplugin", new Object[0]));
            return;
        }
        // 获取模型编码
        String number = model.getString("number");
        // 添加分布式事务锁
        String lockKey = getLockKey(number);
        try(DLock lock = DLock.create(lockKey).fastMode()) {
            if (!lock.tryLock()) {
                throw new KDBizException(ResManager.loadKDString("分布式事务锁加锁失败。", "ExtDataModelPlugin_10", "fi-ai-formplugin", new Object[0]));
            }
            // The flag is switched only for a published model that is currently enabled.
            if (model.getString("status").equals(StatusEnum.PUBLISHED.getCode()) && model.getString("enable").equals("1")) {
                DataModelDaoImpl.switchEnable("0", modelId);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("已禁用。", "ExtDataModelPlugin_13", "fi-ai-formplugin", new Object[0]));
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * Enable and disable build the same key, so for one model number they exclude each other;
     * number "abc" gives "lockKey$datamodel$abc".
     */
    private static String getLockKey(String number) {
        return "lockKey$datamodel$" + number;
    }

    private void edit() {
        // Does nothing when the page is already editable, which includes pages already showing a
        // draft.
        if (isEditable()) {
            return;
        }
        extDataModel = this.getExtDataModel();
        Long masterId = extDataModel.getMasterId();
        DynamicObject model = DataModelDaoImpl.loadSingleDataModelById(extDataModel.getId());
        // Fills in a missing master id from the database and caches it, since draft lookup is
        // keyed by master id.
        if (masterId == null) {
            masterId = model.getLong("masterid");
            extDataModel.setMasterId(masterId);
            cacheExtDataModel(extDataModel);
        }
        //查询是否存在未发布的草稿记录
        DynamicObject record = DataModelDaoImpl.queryUnpublishedRecord(masterId);
        // An existing draft raises a question whose answer is handled in confirmCallBack under
        // "editModel"; otherwise a copy of the published record becomes the new draft and the page
        // reloads with it.
        if (record != null) {
            this.getPageCache().put(UNPUBLISHED_MODEL_ID, record.getString("id"));
            this.getView().showConfirm(ResManager.loadKDString("该模型存在编辑记录，是否获取上一次修改内容？",
                    "ExtDataModelPlugin_14","fi-ai-formplugin",new Object[0]), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("editModel"));
        } else {
            Long id = DataModelDaoImpl.copyModelDyn(model,true);
            this.getPageCache().put(UNPUBLISHED_MODEL_ID, ObjectConverterFactory.getString(id));
            refreshPageWithDraft();
        }
    }

    private void refreshPageWithDraft() {
        // The flag is set before the reload so isEditable reads "true" instead of querying the
        // draft's publish status.
        this.getPageCache().put(IS_EDITABLE, "true");
        Long unpublishedModelId = ObjectConverterFactory.getLong(this.getPageCache().get(UNPUBLISHED_MODEL_ID));
        this.getView().getFormShowParameter().setCustomParam("id", unpublishedModelId);
        this.getView().cacheFormShowParameter();
        // Reruns the full page setup against the draft id; isRealEdit is true, so the tree is
        // loaded from the draft's groups.
        afterCreateNewData(null);
        // Preview, enable and disable stay off while a draft is shown.
        this.getView().setEnable(Boolean.FALSE, BAR_PREVIEW, BAR_ENABLE, BAR_DISABLE);
    }

    private void add() {
        DynamicObject template =(DynamicObject) this.getModel().getValue("templateno");
        String selectedGroup = this.getPageCache().get(GROUP_SELECTED);
        // Fields cannot be added to the SYSTEM, HEAD or ENTRY roots, and a bill template must be
        // chosen first; each case only shows a tip.
        if (DefaultDataFieldGroupEnum.SYSTEM.getKey().equals(selectedGroup) || DefaultDataFieldGroupEnum.HEAD.getKey().equals(selectedGroup) || DefaultDataFieldGroupEnum.ENTRY.getKey().equals(selectedGroup)) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许在根节点新增字段，请先在左侧新增或者选择明细“数据字段分组”。",
                    "ExtDataModelPlugin_15", "fi-ai-formplugin", new Object[0]));
        } else if (template == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单据模板。", "ExtDataModelPlugin_16","fi-ai-formplugin",new Object[0]));
        }else{
            Map<String, Object> param = new HashMap<>(2);
            param.put("operation", BATCH_ADD);
            param.put("id", template.getString("id"));
            param.put("new","true");
            extDataModel = this.getExtDataModel();
            List<AiBillStructure> list = new ArrayList<>(8);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MAIN_ENTRY);
            // Field numbers already in the grid are passed to the picker; rows with an empty
            // number are left out.
            for (DynamicObject dyn : entryEntity) {
                if (StringUtils.isNotEmpty(dyn.getString("fieldnumber"))) {
                    AiBillStructure field = new AiBillStructure();
                    field.setNumber(dyn.getString("fieldnumber"));
                    list.add(field);
                }
            }
            // 将分录中已存在的字段传给选择界面
            param.put("relation_mapping", GLUtil.toSerializedString(list));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ai_meta_property_tree");
            showParameter.setCustomParams(param);
            // The picker's result returns through closedCallBack under BATCH_ADD, which calls
            // createEntry.
            showParameter.setCloseCallBack(new CloseCallBack(this, BATCH_ADD));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    private void preView() {
        // Preview needs a saved model; open previews are tracked in a distributed cache keyed by
        // master id.
        Long modelId = getModelId();
        if(null==modelId){
            this.getView().showTipNotification(ResManager.loadKDString("数据尚未保存，不允许预览。", "ExtDataModelPlugin_17", "fi-ai-formplugin", new Object[0]));
            return;
        }
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.EXTDATAMODEL_PREVIEW);
        Long masterId = DataModelDaoImpl.queryMasterIdById(modelId);
        String pageId = cache.get(String.valueOf(masterId));
        // A cached page id blocks a new preview only while that page still exists, so a closed
        // preview page no longer blocks.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(pageId) && null != getView().getViewNoPlugin(pageId)) {
            this.getView().showTipNotification(ResManager.loadKDString("该模型已存在打开的预览页面，无法重复预览。", "ExtDataModelPlugin_18", "fi-ai-formplugin", new Object[0]));
            return;
        }
        String curPageId = this.getView().getPageId();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fah_ext_dmpv_progress");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("pageId", curPageId);
        param.setCustomParam("modelId", modelId);
        param.setCustomParam("masterId", masterId);
        // The progress form's result is handled in closedCallBack under "fah_ext_dmpv_progress".
        param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_ext_dmpv_progress"));
        this.getView().showForm(param);
    }

    private void close() {
        // 分录校验未通过时也按有更改处理
        boolean flag=false;
        try {
            // The flush may fail on bad rows; that failure is caught and counted as a change
            // instead of aborting the close.
            saveEntryFieldsToDataModel(this.getPageCache().get(GROUP_SELECTED));
        }catch (KDBizException e){
            flag=true;
        }
        if(!flag&&!isDataModelChanged()) {
            this.getView().close();
        }else{
            // The %1$s placeholder becomes a line break; the "dataModelChanged" answer is handled
            // in confirmCallBack.
            this.getView().showConfirm(String.format(
                    ResManager.loadKDString("检测到您有更改内容，是否直接退出？%1$s"
                            + "若不保存，将丢失这些更改。",
                            "ExtDataModelPlugin_63","fi-ai-formplugin",new Object[0]),"\r\n"),MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("dataModelChanged"));
        }
    }

    private boolean isDataModelChanged() {
        // Head fields are flushed first so the comparison sees the current screen values.
        saveHeadInfoToDataModel();
        if(isEdit()) {
            // A saved, editable model is compared with its stored state by the DAO; a saved
            // read-only model never counts as changed.
            if(isEditable()) {
                return DataModelDaoImpl.isModelChanged((getExtDataModel()));
            }else{
                return false;
            }
        }else{
            extDataModel=getExtDataModel();
            // An unsaved model counts as unchanged only with empty number, name, description and
            // template and exactly three collections; adding one group makes four and counts as a
            // change.
            if(StringUtils.isEmpty(extDataModel.getNumber())&&StringUtils.isEmpty(extDataModel.getName())&&
                    StringUtils.isEmpty(extDataModel.getDescription())&&StringUtils.isEmpty(extDataModel.getTemplateno())&&
                    extDataModel.size()==3){
                return false;
            }else{
                return true;
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        // Each callback id matches one question shown elsewhere: closing with changes, reusing a
        // draft, viewing template references, and publishing after save.
        if(event.getCallBackId().equals("dataModelChanged")) {
            if (MessageBoxResult.Yes.equals(result)) {
                this.getView().close();
            }
        } else if(event.getCallBackId().equals("editModel")) {
            if (MessageBoxResult.Yes.equals(result)){
                refreshPageWithDraft();
            }else{
                // Declining the old draft deletes it and copies the published record again;
                // getModelId still returns the published id here, because the page has not yet
                // been switched to a draft.
                DataModelDaoImpl.deleteModelAndGroupEntryInfo(ObjectConverterFactory.getLong(this.getPageCache().get(UNPUBLISHED_MODEL_ID)));
                Long aLong = DataModelDaoImpl.copyModelDyn(DataModelDaoImpl.loadSingleDataModelById(getModelId()),true);
                this.getPageCache().put(UNPUBLISHED_MODEL_ID, ObjectConverterFactory.getString(aLong));
                refreshPageWithDraft();
            }
        }else if(event.getCallBackId().equals("show_vchtemp_ref")) {
            if (MessageBoxResult.Yes.equals(result)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("fah_vchtemplate_fldref");
                parameter.setCustomParam("map", this.getPageCache().get(VCH_TEMPLATE_REF));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            }
        }else if(event.getCallBackId().equals("needed_publish")){
            if(MessageBoxResult.Yes.equals(result)){
                publish();
            }
        }

    }

    private void saveHeadInfoToDataModel() {
        extDataModel = this.getExtDataModel();
        // The id is set only for saved models, so a copy keeps the null id from beforeBindData.
        if(isEdit()) {
            extDataModel.setId(getModelId());
        }
        // The model number is stored lowercased. An empty number field is stored as null.
        String number = (String) this.getModel().getValue("number");
        extDataModel.setNumber(number == null ? null : number.toLowerCase());
        extDataModel.setName(((ILocaleString) this.getModel().getValue("name")).getLocaleValue());
        // A zero or missing group id is stored as null.
        Long groupId = ObjectConverterFactory.getLong(this.getModel().getValue("group_id"));
        extDataModel.setGroup(groupId==null||groupId==0L?null:groupId);
        DynamicObject templateno = (DynamicObject) this.getModel().getValue("templateno");
        // The template is stored by its number, not as the referenced object.
        extDataModel.setTemplateno(templateno != null ? templateno.getString("number") : null);
        String description=(String) this.getModel().getValue("description");
        extDataModel.setDescription(StringUtils.isEmpty(description)?null:description);
        cacheExtDataModel(extDataModel);
    }

    /**
     * 保存分录内的字段到数据模型
     */
    private void saveEntryFieldsToDataModel(String selectedGroup) {
        // Works in two phases: every grid row is checked for blank or repeated field numbers and
        // all problems are thrown together before the model is touched; then the selected group's
        // fields are replaced by the rows in grid order and the model is cached.
        extDataModel = this.getExtDataModel();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(MAIN_ENTRY);
        Map<String, List<Integer>> map = new HashMap<>(entrys.size());
        int sequence = 0;
        for (DynamicObject entry : entrys) {
            // A null number maps to "", so all blank rows collect under one key.
            String fieldnumber = entry.getString("fieldnumber")==null?"":entry.getString("fieldnumber");
            List<Integer> seqs = map.get(fieldnumber);
            if (seqs == null) {
                seqs = new LinkedList<>();
            }
            // Positions are 1-based, matching the row numbers users see; numbers are compared as
            // typed, before lowercasing.
            seqs.add(++sequence);
            map.put(fieldnumber, seqs);
        }
        StringBuilder errorMsg = new StringBuilder();
        for (Map.Entry<String, List<Integer>> message : map.entrySet()) {
            // An error is raised when a number occurs on two or more rows, or when any row has a
            // blank number. Blank numbers share the key "", so the blank-number message appears
            // once.
            if (message.getValue().size() > 1 || StringUtils.isEmpty(message.getKey())) {
                String msg = "";
                // Example: rows numbered a, b, a give a -> [1, 3] and b -> [2], so one duplicate
                // message lists rows 1、3 for a.
                String seqStr = StringUtils.join(message.getValue().toArray(), "、");
                if (StringUtils.isEmpty(message.getKey())) {
                    msg = String.format(ResManager.loadKDString("当前分组下第“%s”行的编码不可为空。",
                            "ExtDataModelPlugin_21","fi-ai-formplugin",new Object[0]), seqStr);
                } else {
                    msg = String.format(ResManager.loadKDString("当前分组下第“%1$s”行有“%2$s”编码重复字段，请检查。",
                            "ExtDataModelPlugin_22","fi-ai-formplugin",new Object[0]), seqStr, message.getKey());
                }
                errorMsg.append(msg);
            }
        }
        if (errorMsg.length() > 0) {
            throw new KDBizException(errorMsg.toString());
        }
        // A null or unknown group, such as no selection, ends here without touching or recaching
        // the model.
        DataModelFieldCollection dataModelFieldCollection = extDataModel.get(selectedGroup);
        if(dataModelFieldCollection==null){
            return;
        }
        // The group is rebuilt from scratch, so grid order becomes field order and removed rows
        // disappear from the model.
        dataModelFieldCollection.clear();
        if (!entrys.isEmpty()) {
            int seq = 0;
            for (DynamicObject dataEntry : entrys) {
                // Fields are rebuilt with a null id and a lowercased number.
                DataModelFieldCfg fieldCfg = new DataModelFieldCfg(null,
                        dataEntry.getString("fieldnumber").toLowerCase(),
                        dataEntry.getString("fieldname"));
                fieldCfg.setCreateType(dataEntry.getString("createtype"));
                DataValueTypeEnum datatype = DataValueTypeEnum.getEnum(dataEntry.getString("datatype"));
                fieldCfg.setDataType(datatype);
                fieldCfg.setEnable(dataEntry.getBoolean("isenable"));
                fieldCfg.setApifield(dataEntry.getString("apifield"));
                // Only the reference matching the data type is copied; base data is kept by
                // number, assist data by id.
                if (DataValueTypeEnum.BaseProp == datatype) {
                    DynamicObject refObj = (DynamicObject) dataEntry.get("baseprop");
                    fieldCfg.setRefBaseProp(refObj == null ? null : refObj.getString("number"));
                } else if (DataValueTypeEnum.AssistProp == datatype) {
                    DynamicObject assistprop = (DynamicObject) dataEntry.get("assistprop");
                    fieldCfg.setRefAssistProp(assistprop == null ? null : assistprop.getLong("id"));
                }
                String propertyJSON=dataEntry.getString("fieldproperty_link");
                fieldCfg.setProps(DataModelUtils.fromJsonToDataModelField(propertyJSON));
                fieldCfg.setVisible(dataEntry.getBoolean("visible"));
                fieldCfg.setRequired(dataEntry.getBoolean("required"));
                fieldCfg.setRequiredCondition(dataEntry.getString(REQUIRED_CONDITION));
                // Stored sequence is 0-based in grid order, unlike the 1-based positions in error
                // messages.
                fieldCfg.setSeq(seq++);
                dataModelFieldCollection.cache(fieldCfg);
            }
            // Each field is passed to cache in the loop, then flush is called once.
            dataModelFieldCollection.flush();
        }else{
            DataModelFieldCollection oldFields = extDataModel.get(selectedGroup);
            oldFields.clear();;
        }
        cacheExtDataModel(extDataModel);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is used, which gives the changed value and row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue=e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String selectedGroup = this.getPageCache().get(GROUP_SELECTED);
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();
        switch (propertyName) {
            case "datatype":
                // Type-based defaults apply only outside the system group and only when the model
                // is editable.
                if (!DefaultDataFieldGroupEnum.SYSTEM.getKey().equalsIgnoreCase(selectedGroup)) {
                    if(isEditable()) {
                        BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> props = new BaseMutableArrayMapStorage<>();
                        switch (DataValueTypeEnum.getEnum(ObjectConverterFactory.getByte(newValue))) {
                            case BaseProp:
                            case AssistProp:
                                // Reference types get a maximum length of 50 and a display
                                // property of "name"; other types get their own single default.
                                props.addEx(new DataModelFieldPropCfg(FieldPropEnum.MAXLENGTH.getNumber(), Integer.class, "50",
                                        ResManager.loadKDString("字段长度","ExtDataModelPlugin_41","fi-ai-formplugin",new Object[0])));
                                props.addEx(new DataModelFieldPropCfg(FieldPropEnum.DISPLAY.getNumber(), String.class, "name",
                                        ResManager.loadKDString("显示属性","ExtDataModelPlugin_42","fi-ai-formplugin",new Object[0])));
                                view.setEnable(Boolean.TRUE, rowIndex, "required", REQUIRED_CONDITION_TAG);
                                break;
                            case String:
                                props.addEx(new DataModelFieldPropCfg(FieldPropEnum.MAXLENGTH.getNumber(), Integer.class, "50",
                                        ResManager.loadKDString("字段长度","ExtDataModelPlugin_41","fi-ai-formplugin",new Object[0])));
                                view.setEnable(Boolean.TRUE, rowIndex, "required", REQUIRED_CONDITION_TAG);
                                break;
                            case Int:
                                props.addEx(new DataModelFieldPropCfg(FieldPropEnum.SCALE.getNumber(), Integer.class, "0",
                                        ResManager.loadKDString("字段精度","ExtDataModelPlugin_43","fi-ai-formplugin",new Object[0])));
                                // Integer fields force required on, clear any condition and lock
                                // both cells.
                                dataModel.setValue("required",Boolean.TRUE,rowIndex);
                                dataModel.setValue(REQUIRED_CONDITION_TAG,null,rowIndex);
                                view.setEnable(Boolean.FALSE, rowIndex, "required", REQUIRED_CONDITION_TAG);
                                break;
                            case Decimal:
                                props.addEx(new DataModelFieldPropCfg(FieldPropEnum.SCALE.getNumber(), Integer.class, "2",
                                        ResManager.loadKDString("字段精度","ExtDataModelPlugin_43","fi-ai-formplugin",new Object[0])));
                                dataModel.setValue("required",Boolean.TRUE,rowIndex);
                                dataModel.setValue(REQUIRED_CONDITION_TAG,null,rowIndex);
                                // Decimal fields also force required on and clear the condition,
                                // but the cells are locked only when ParamUtils.isMustInput() is
                                // true.
                                view.setEnable(!ParamUtils.isMustInput(), rowIndex, "required", REQUIRED_CONDITION_TAG);
                                break;
                            case Date:
                                props.addEx(new DataModelFieldPropCfg(FieldPropEnum.DATEFORMAT.getNumber(), String.class, "yyyy-MM-dd",
                                        ResManager.loadKDString("日期格式", "ExtDataModelPlugin_44", "fi-ai-formplugin", new Object[0])));
                                view.setEnable(Boolean.TRUE, rowIndex, "required", REQUIRED_CONDITION_TAG);
                                break;
                            default:
                                view.setEnable(Boolean.TRUE, rowIndex, "required", REQUIRED_CONDITION_TAG);
                                break;
                        }
                        // The row's previous props are replaced by these defaults, in both JSON
                        // and summary form.
                        dataModel.setValue("fieldproperty_link", JSON.toJSONString(props.getValues()), rowIndex);
                        dataModel.setValue(FIELD_PROPERTY, getFieldProperty(props.getValues()), rowIndex);
                        if (isEditable()) {
                            // Only the reference column for the chosen type stays editable; the
                            // other is locked and cleared so a row never holds both references.
                            if (DataValueTypeEnum.BaseProp.getCode() == ObjectConverterFactory.getByte(newValue)) {
                                this.getView().setEnable(Boolean.FALSE, rowIndex, "assistprop");
                                this.getView().setEnable(Boolean.TRUE, rowIndex, "baseprop");
                                this.getModel().setValue("assistprop", null, rowIndex);
                            } else if (DataValueTypeEnum.AssistProp.getCode() == ObjectConverterFactory.getByte(newValue)) {
                                this.getView().setEnable(Boolean.FALSE, rowIndex, "baseprop");
                                this.getView().setEnable(Boolean.TRUE, rowIndex, "assistprop");
                                this.getModel().setValue("baseprop", null, rowIndex);
                            } else {
                                this.getView().setEnable(Boolean.FALSE, rowIndex, "assistprop", "baseprop");
                                this.getModel().setValue("baseprop", null, rowIndex);
                                this.getModel().setValue("assistprop", null, rowIndex);
                            }
                        }
                    }
                }
                break;
            case "templateno":
                // Only a change away from an earlier template resets the groups; the first
                // template choice keeps them.
                if(oldValue!=null) {
                    reInitDataModel();
                }
                break;
            case REQUIRED_CONDITION_TAG:
                // Clearing the description also clears the stored condition JSON.
                if (newValue == null || StringUtils.isEmpty(newValue)) {
                    this.getModel().setValue(REQUIRED_CONDITION, null, rowIndex);
                }
                break;
            case FIELD_PROPERTY:
                if(StringUtils.isEmpty(newValue)) { // 字段属性清空时同时清空其关联值
                    // This clearing call passes no row index, unlike the other row updates.
                    dataModel.setValue("fieldproperty_link",null);
                }
                break;
            case "required":
                // 当必录不开启的需要清空字段规则、将规则字段设置为灰
                if(!(Boolean)newValue) {
                    this.getModel().setValue(REQUIRED_CONDITION_TAG, null, rowIndex);
                    this.getView().setEnable(Boolean.FALSE,rowIndex,REQUIRED_CONDITION_TAG);
                }else {
                    this.getView().setEnable(Boolean.TRUE,rowIndex,REQUIRED_CONDITION_TAG);
                }
                break;
            case "baseprop": // 基础资料改变必须有编码属性
                if(newValue != null){
                    // A new instance of the chosen entity is created only to inspect its type; an
                    // entity type without a number property is rejected and the selection is
                    // cleared.
                    DynamicObject data = BusinessDataServiceHelper.newDynamicObject(((DynamicObject) newValue).getString("number"));
                    BasedataEntityType bnt = (BasedataEntityType)data.getDynamicObjectType();
                    if(StringUtils.isEmpty(bnt.getNumberProperty())){
                        this.getView().showErrorNotification(ResManager.loadKDString("基础资料没有编码，无法导入字段，请检查基础资料。","ExtDataModelPlugin_45","fi-ai-formplugin",new Object[0] ));
                        this.getModel().setValue("baseprop", null, rowIndex);
                        return;
                    }
                }
                break;
        }
    }

    private void reInitDataModel() {
        // Fields of every group except SYSTEM are removed, though the groups stay. The system
        // group is then shown without flushing the grid, so current rows are discarded.
        extDataModel=getExtDataModel();
        for (DataModelFieldCollection group : extDataModel.getCollections()) {
            if (!group.getNumber().equalsIgnoreCase(DefaultDataFieldGroupEnum.SYSTEM.getKey())) {
                group.clear();
            }
        }
        cacheExtDataModel(extDataModel);
        TreeView tree = this.getView().getControl(LEFT_TREE);
        tree.focusNode(new TreeNode(null,DefaultDataFieldGroupEnum.SYSTEM.getKey(),null));
        switchEntryItemBar(false);
        this.getPageCache().put(GROUP_SELECTED,DefaultDataFieldGroupEnum.SYSTEM.getKey());
        buildEntryByGroupInfo(DefaultDataFieldGroupEnum.SYSTEM.getKey(), extDataModel, false);
    }

    private void updateGroup(DataModelCfg extDataModel, String newLongNumber, String oldLongNumber, String newGroupName,
                             Map<String, TreeNode> treeNodeMap,Map<String, Integer> groupSeq,Set<String> groupNumber) {
        TreeView tree = this.getView().getControl(LEFT_TREE);
        // A changed long number means the group and its descendants must be re-keyed in the model,
        // tree and maps; a rename alone keeps all keys.
        boolean isEditNumber = !newLongNumber.equals(oldLongNumber);
        // The old node is replaced by a new one whose parent is taken from the new long number.
        tree.deleteNode(oldLongNumber);
        TreeNode node = new TreeNode();
        node.setText(newGroupName);
        node.setId(newLongNumber);
        node.setParentid(DataModelUtils.getParentLongNumber(newLongNumber));
        tree.addNode(node);
        tree.focusNode(node);
        DataModelFieldCollection dataModelFieldCollection = extDataModel.get(oldLongNumber);

        Collection<String> childNodeId = extDataModel.getEntryHierarchyIndexList(oldLongNumber);
        if (childNodeId.size() > 0) {//有子分组
            for (String oldChildLongNumber : childNodeId) {
                DataModelFieldCollection child = extDataModel.get(oldChildLongNumber);
                // Descendants keep their last segment under the new prefix: renumbering "H|g1" to
                // "H|g2" turns child "H|g1|c" into "H|g2|c".
                String newChildLongNumber = isEditNumber ? (newLongNumber + '|' + DataModelUtils.getNumber(oldChildLongNumber)) : oldChildLongNumber;
                if (isEditNumber) {
                    // Re-keying removes the collection by its old index and caches it again under
                    // the new number.
                    extDataModel.removeByIndex(extDataModel.getIndex(oldChildLongNumber));
                    child.setNumber(newChildLongNumber);
                    extDataModel.cache(child);
                }
                TreeNode childNode = new TreeNode();
                childNode.setId(newChildLongNumber);
                childNode.setParentid(newLongNumber);
                childNode.setText(child.getName());
                node.addChild(childNode);
                tree.addNode(childNode);
                tree.deleteNode(oldChildLongNumber);
                treeNodeMap.put(newChildLongNumber,childNode);
            }
        }
        treeNodeMap.remove(oldLongNumber);
        treeNodeMap.put(newLongNumber,node);
        tree.updateNode(node);
        tree.expand(newLongNumber);
        if (isEditNumber) {
            // The group itself is re-keyed the same way, after its descendants.
            extDataModel.removeByIndex(extDataModel.getIndex(oldLongNumber));
        }
        dataModelFieldCollection.setName(newGroupName);
        dataModelFieldCollection.setNumber(newLongNumber);
        if (isEditNumber) {
            extDataModel.cache(dataModelFieldCollection);
        }
        if(isEditNumber) {
            // The group-number set tracks lowercased last segments, so the old one is swapped for
            // the new one.
            groupNumber.remove(DataModelUtils.getNumber(oldLongNumber).toLowerCase());
            groupNumber.add(DataModelUtils.getNumber(newLongNumber).toLowerCase());
            //修改字典值对应的KEY
            Integer oldSeq = groupSeq.remove(oldLongNumber);
            groupSeq.put(newLongNumber,oldSeq);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent backEvent) {
        super.closedCallBack(backEvent);
        String actionId = backEvent.getActionId();
        // The model and all three maps are loaded once and written back together at the end, so
        // each branch mutates them in place; the early return in the edit branch skips the
        // write-back.
        DataModelCfg extDataModel = this.getExtDataModel();
        Map<String, Integer> groupSeq = this.getGroupSeqMap();
        Set<String> groupNumber = this.getGroupNumberSet();
        Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>)SerializationUtils.deSerializeFromBase64(this.getPageCache().get(TREENODE_CACHE));
        TreeView tree = this.getView().getControl(LEFT_TREE);
        if (BATCH_ADD.equals(actionId)) {
            if(backEvent.getReturnData() != null){
                // Batch-add results arrive as a JSON list of AiBillStructure and replace the grid
                // through createEntry.
                List<AiBillStructure> list= SerializationUtils.fromJsonStringToList(backEvent.getReturnData().toString(),AiBillStructure.class);
                createEntry(list);
            }
        } else if ("showFieldGroup".equals(actionId)) {
            String jsonString = (String) backEvent.getReturnData();
            if (jsonString != null && !jsonString.isEmpty()) {
                Map<String, Object> groupMap = SerializationUtils.fromJsonString(jsonString, Map.class);
                String groupName = (String) groupMap.get("groupname");
                String longNumber = (String) groupMap.get("longnumber");
                // "groupLongNumber" means the parent for ADDNEW but the group's previous long
                // number for an edit, which is why it is passed as oldLongNumber to updateGroup.
                String parentLongNumber = (String) groupMap.get("groupLongNumber");
                if (groupMap.get("status").equals("ADDNEW")) {
                    TreeNode node = new TreeNode();
                    node.setText(groupName);
                    node.setId(longNumber);
                    groupNumber.add(DataModelUtils.getNumber(longNumber).toLowerCase());
                    node.setParentid(parentLongNumber);
                    Long id=(Long) groupMap.get("id");
                    int seq=(Integer) groupMap.get("seq");
                    DataModelFieldCollection dataModelFieldCollection = new DataModelFieldCollection(id,longNumber, (String) groupMap.get("groupname"));
                    dataModelFieldCollection.setGroupType(DefaultDataFieldGroupEnum.getEnumByNumber((String)groupMap.get("grouptype")));
                    // The parent collection must already be in the model, since its id becomes the
                    // new group's parent id.
                    dataModelFieldCollection.setParentId(extDataModel.get(parentLongNumber).getId());
                    dataModelFieldCollection.setGroupSeq(seq);
                    // Level is the segment count minus one, so "E|e1|x" is level 2.
                    dataModelFieldCollection.setGroupLevel(longNumber.split("\\|").length-1);
                    // The parent's recorded sequence becomes the new group's sequence.
                    groupSeq.put(parentLongNumber,seq);
                    extDataModel.cache(dataModelFieldCollection);
                    switchEntryItemBar(true);
                    // Showing the new group flushes the previously selected one first, because
                    // isCheckOut is true.
                    buildEntryByGroupInfo(longNumber, extDataModel, true);
                    tree.addNode(node);
                    tree.expand(parentLongNumber);
                    tree.focusNode(node);
                    treeNodeMap.put(longNumber,node);
                } else {
                    // An edit that changed neither the long number nor the focused node's text
                    // does nothing.
                    if (parentLongNumber.equals(longNumber) && groupName.equals(tree.getTreeState().getFocusNode().get("text"))) {
                        return;
                    }
                    updateGroup(extDataModel, longNumber, parentLongNumber, groupName, treeNodeMap,groupSeq,groupNumber);
                }
                // flush is called after either an add or an update.
                extDataModel.flush();
            }
        } else if ("showFieldProp".equals(actionId)) {
            String propertyJSON=(String)backEvent.getReturnData();
            if (propertyJSON != null && !propertyJSON.isEmpty()) {
                IDataModel dataModel = this.getModel();
                String fieldNumber=(String) dataModel.getValue("fieldnumber");
                // The field is found under the focused group by lowercased number; if it is
                // missing, only the grid cells are updated.
                DataModelFieldCfg fieldCfg = extDataModel.get(tree.getTreeState().getFocusNodeId()).get(fieldNumber.toLowerCase());
                if(fieldCfg!=null) {
                    fieldCfg.setProps(DataModelUtils.fromJsonToDataModelField(propertyJSON));
                }
                dataModel.setValue("fieldproperty_link", propertyJSON);
                dataModel.setValue(FIELD_PROPERTY,getFieldProperty(propertyJSON));
            }
        } else if (REQUIRED_CONDITION_TAG.equals(actionId)) {
            if (backEvent.getReturnData() != null) {
                CRCondition condition = SerializationUtils.fromJsonString(backEvent.getReturnData().toString(), CRCondition.class);
                // The condition dialog returns CRCondition JSON; the JSON and its description go
                // to the current row.
                this.getModel().setValue(REQUIRED_CONDITION, backEvent.getReturnData());
                this.getModel().setValue(REQUIRED_CONDITION_TAG, condition.getExprDesc());
            }
        } else if ("fah_ext_dmpv_progress".equals(actionId)) {
            Object returnData = backEvent.getReturnData();
            if (null != returnData) {
                // 反序列化预览结果
                Map preViewResult = FahSerializeHelper.fromJsonString(returnData.toString(), Map.class);
                if (null != preViewResult) {
                    // A missing or non-true success flag counts as failure and shows the returned
                    // message.
                    boolean success = ObjectConverterFactory.getBoolean(preViewResult.get("success"), Boolean.FALSE);
                    if (Boolean.TRUE.equals(success)) {
                        // 以新标签页打开预览界面
                        Long masterId = ObjectConverterFactory.getLong(preViewResult.get("masterId"), 0L);
                        FormShowParameter previewParameter = new FormShowParameter();
                        previewParameter.setFormId((String) preViewResult.get("preViewFormNumber"));
                        previewParameter.setStatus(OperationStatus.VIEW);
                        previewParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        previewParameter.setCloseCallBack(new CloseCallBack(this, BAR_PREVIEW));
                        // 传递模型主ID
                        previewParameter.setCustomParam("masterid", masterId);
                        // 加入预览界面与模型对应关系缓存
                        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.EXTDATAMODEL_PREVIEW);
                        // Registering the preview page id under the master id is what lets preView
                        // refuse a second preview of the same model.
                        cache.put(String.valueOf(masterId), previewParameter.getPageId());
                        this.getView().showForm(previewParameter);
                    } else {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("预览失败：“%s”。","ExtDataModelPlugin_19","fi-ai-formplugin",new Object[0]), preViewResult.get("message")));
                    }
                }
            }
        }
        cacheTreeNodeMap(treeNodeMap);
        cacheGroupNumberMap(groupNumber);
        cacheGroupSeqMap(groupSeq);
        cacheExtDataModel(extDataModel);
    }

    private void createEntry(List<AiBillStructure> list) {
        // An empty list leaves the grid untouched; otherwise the grid is replaced by the accepted
        // items.
        if(!list.isEmpty()) {
            List<AiBillStructure> listHead = new ArrayList<>(8);
            List<AiBillStructure> listEntry = new ArrayList<>(8);
            for (AiBillStructure structure : list) {
                // Items without a number or group number are skipped.
                if (kd.bos.util.StringUtils.isBlank(structure.getNumber()) || kd.bos.util.StringUtils.isBlank(structure.getGroupNumber())) {
                    continue;
                }
                // An item whose number equals its group number is treated as a header field; any
                // other is an entry field.
                if(structure.getNumber().equals(structure.getGroupNumber())) {
                    listHead.add(structure);
                }else{
                    listEntry.add(structure);
                }
            }
            String selectedGroup = this.getPageCache().get(GROUP_SELECTED);
            // Groups are matched by key prefix, so subgroups of HEAD or ENTRY follow the same
            // rule; one item of the wrong kind rejects the whole selection.
            if (selectedGroup.startsWith(DefaultDataFieldGroupEnum.HEAD.getKey()) && !listEntry.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("无法在数据头分组下添加单据分录节点。","ExtDataModelPlugin_46","fi-ai-formplugin",new Object[0] ));
                return;
            } else if (selectedGroup.startsWith(DefaultDataFieldGroupEnum.ENTRY.getKey()) && !listHead.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("无法在数据分录分组下添加单据头节点。","ExtDataModelPlugin_47","fi-ai-formplugin",new Object[0] ));
                return;
            }
            // Existing rows are deleted before the new ones are created; for a group under neither
            // root the grid ends up empty.
            this.getModel().deleteEntryData(MAIN_ENTRY);
            if (selectedGroup.startsWith(DefaultDataFieldGroupEnum.HEAD.getKey())) {
                this.getModel().batchCreateNewEntryRow(MAIN_ENTRY, listHead.size());
            } else if (selectedGroup.startsWith(DefaultDataFieldGroupEnum.ENTRY.getKey())){
                this.getModel().batchCreateNewEntryRow(MAIN_ENTRY, listEntry.size());
            }
            List<AiBillStructure> added = selectedGroup.startsWith(DefaultDataFieldGroupEnum.HEAD.getKey()) ? listHead
                    : (selectedGroup.startsWith(DefaultDataFieldGroupEnum.ENTRY.getKey()) ? listEntry : new ArrayList<>(0));
            int i = 0;
            for (AiBillStructure structure : added) {
                this.getModel().setValue("fieldnumber", structure.getNumber(), i);
                this.getModel().setValue("fieldname", structure.getName(), i);
                this.getModel().setValue("createtype", CreateTypeEnum.CUSTOM.getName(), i);
                // Decimal fields are marked required only when ParamUtils.isMustInput() is false;
                // other types take the picker's required flag.
                if(DataValueTypeEnum.Decimal == DataValueTypeEnum.getEnumByNumber(structure.getData_type())){
                    this.getModel().setValue("required",!ParamUtils.isMustInput(),i);
                }else {
                    this.getModel().setValue("required", structure.getRequired(), i);
                }
                this.getModel().setValue("datatype", DataValueTypeEnum.getEnumByNumber(structure.getData_type()).getCode(), i);
                // The picker's data schema fills whichever reference column matches the type.
                if(DataValueTypeEnum.AssistProp== DataValueTypeEnum.getEnumByNumber(structure.getData_type())){
                    this.getModel().setValue("assistprop", structure.getData_schema(), i);
                }else if(DataValueTypeEnum.BaseProp== DataValueTypeEnum.getEnumByNumber(structure.getData_type())){
                    this.getModel().setValue("baseprop", structure.getData_schema(), i);
                }
                i++;
            }
            this.getView().updateView(MAIN_ENTRY);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        if (REQUIRED_CONDITION_TAG.equals(key)) {
            // Opening the condition editor first flushes the grid and requires every base and
            // assist field in the whole model to have its reference; either check can throw and
            // stop the dialog.
            saveEntryFieldsToDataModel(this.getPageCache().get(GROUP_SELECTED));
            checkBaseAssisantPropValid();
            showConditionForm("false");
        } else if (FIELD_PROPERTY.equals(key)) {
            TreeView tree = this.getView().getControl(LEFT_TREE);
            FormShowParameter modelFldProp = new FormShowParameter();
            // System fields open the property dialog limited to default-value editing.
            if (tree.getTreeState().getFocusNodeId().equals(DefaultDataFieldGroupEnum.SYSTEM.getKey())) {
                modelFldProp.setCustomParam("isOnlyEditDef", Boolean.TRUE);
            }
            IDataModel dataModel = this.getModel();
            String fieldNumber = (String)dataModel.getValue("fieldnumber");
            // Data type, then field number, then for reference types the reference itself must be
            // present before the dialog opens.
            if(dataModel.getValue("datatype")==null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择字段类型。","ExtDataModelPlugin_48","fi-ai-formplugin",new Object[0]));
                return;
            }else if (fieldNumber==null || fieldNumber.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("请填写字段编码。","ExtDataModelPlugin_49","fi-ai-formplugin",new Object[0]));
                return;
            }
            String fieldtype = (String) dataModel.getValue("datatype");
            if (ObjectConverterFactory.getByte(fieldtype) == DataValueTypeEnum.BaseProp.getCode()) {
                if(dataModel.getValue("baseprop") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写基础资料。","ExtDataModelPlugin_50","fi-ai-formplugin",new Object[0]));
                    return;
                }
                modelFldProp.setCustomParam("baseprop", ((DynamicObject) dataModel.getValue("baseprop")).getString("number"));
            } else if (ObjectConverterFactory.getByte(fieldtype) == DataValueTypeEnum.AssistProp.getCode()) {
                if(dataModel.getValue("assistprop") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写辅助基础资料。","ExtDataModelPlugin_51","fi-ai-formplugin",new Object[0]));
                    return;
                }
                modelFldProp.setCustomParam("assistprop", ((DynamicObject) dataModel.getValue("assistprop")).getString("number"));
            }
            modelFldProp.setFormId("fah_ext_model_fldprop");
            modelFldProp.getOpenStyle().setShowType(ShowType.Modal);
            modelFldProp.setStatus(OperationStatus.EDIT);
            modelFldProp.setCloseCallBack(new CloseCallBack(this, "showFieldProp"));
            DataModelFieldCollection select = getExtDataModel().get(tree.getTreeState().getFocusNodeId());
            if(select!=null) {
                String fieldproperty = (String) this.getModel().getValue(FIELD_PROPERTY);
                // Existing props are passed as JSON only when the summary column is non-empty.
                if (fieldproperty != null && !fieldproperty.isEmpty()) {
                    fieldproperty=(String) this.getModel().getValue("fieldproperty_link");
                    modelFldProp.setCustomParam("properties_tag", fieldproperty);
                }
            }
            // The raw datatype code goes along so the dialog can offer the properties of that
            // type.
            modelFldProp.setCustomParam("fieldtype",fieldtype);
            this.getView().showForm(modelFldProp);
        }
    }

    private void checkBaseAssisantPropValid() {
        // Stops at the first field whose type needs a reference it lacks and names that field in
        // the error.
        for(DataModelFieldCollection group: getExtDataModel().getCollections()){
            if(group.getCollections()!=null){
                for(DataModelFieldCfg field:group.getCollections()){
                    if(DataValueTypeEnum.BaseProp==field.getDataType()&&StringUtils.isEmpty(field.getRefBaseProp())){
                        throw new KDBizException(String.format(ResManager.loadKDString("请填写“%s”字段基础资料。","ExtDataModelPlugin_52","fi-ai-formplugin",new Object[0]),field.getNumber()));
                    }else if(DataValueTypeEnum.AssistProp==field.getDataType()&&field.getRefAssistProp()==null){
                        throw new KDBizException(String.format(ResManager.loadKDString("请填写“%s”字段辅助资料。","ExtDataModelPlugin_53","fi-ai-formplugin",new Object[0]),field.getNumber()));
                    }
                }
            }
        }
    }

    private void showConditionForm(String readEntry) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_ext_model_formula");
        // Uses the grid's current row, so the condition edited belongs to the row focused when the
        // tag was clicked.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(MAIN_ENTRY);
        String conditionJson = (String) this.getModel().getValue(REQUIRED_CONDITION, rowIndex);
        showParameter.getCustomParams().put("readentry", readEntry);
        showParameter.getCustomParams().put("formula", conditionJson);
        // The dialog receives the page data entity and the whole cached model, and returns under
        // REQUIRED_CONDITION_TAG.
        showParameter.getCustomParams().put("entityInfo", DynamicObjectSerializeUtil.serialize(new Object[]{this.getModel().getDataEntity(true)}, getModel().getDataEntityType()));
        showParameter.getCustomParams().put("datamodel", SerializationUtils.serializeToBase64(getExtDataModel()));
        showParameter.setCloseCallBack(new CloseCallBack(this, REQUIRED_CONDITION_TAG));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        String selectedGroup = this.getPageCache().get(GROUP_SELECTED);
        switch (keyName) {
            case "newentry":
                // Blocks new rows in the three root groups with the same rule and message as
                // add().
                if (DefaultDataFieldGroupEnum.SYSTEM.getKey().equals(selectedGroup) || DefaultDataFieldGroupEnum.HEAD.getKey().equals(selectedGroup) || DefaultDataFieldGroupEnum.ENTRY.getKey().equals(selectedGroup)) {
                    this.getView().showTipNotification(ResManager.loadKDString("不允许在根节点新增字段，请先在左侧新增或者选择明细“数据字段分组”。",
                            "ExtDataModelPlugin_15", "fi-ai-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // 树控件
        TreeView treeview = this.getView().getControl(LEFT_TREE);
        // 当前选中节点longNumber
        String longNumber = treeview.getTreeState().getFocusNodeId();
        String btnName = ((Control)evt.getSource()).getKey();
        // This assigns the field, which the nested calls below also reassign, so the removal and
        // the final cache act on the newest copy.
        extDataModel = this.getExtDataModel();
        switch (btnName) {
            case BTNDELETE:
                if (!longNumber.equals(DefaultDataFieldGroupEnum.SYSTEM.getKey()) && !longNumber.equals(DefaultDataFieldGroupEnum.HEAD.getKey()) && !longNumber.equals(DefaultDataFieldGroupEnum.ENTRY.getKey())) {
                    DynamicObjectCollection entrys = this.getModel().getEntryEntity(MAIN_ENTRY);
                    // A group can be deleted only when it is not a root, its grid is empty, it has
                    // no child groups, and for saved models NoCanDeleteEdit allows it.
                    if(entrys != null && !entrys.isEmpty()){
                        this.getView().showTipNotification(ResManager.loadKDString("该节点存在字段定义，不能删除。", "ExtDataModelPlugin_55", "fi-ai-formplugin", new Object[0]));
                    }else{
                        //判断是否存在子节点
                        if(extDataModel.isEntryGroupEntry(longNumber)){
                            this.getView().showTipNotification(ResManager.loadKDString("该节点存在下级，不能删除。", "ExtDataModelPlugin_56", "fi-ai-formplugin", new Object[0]));
                        } else {
                            // 如果模型是已存在状态
                            if(isEdit() && NoCanDeleteEdit(getModelId(), extDataModel.getNumber(), longNumber, extDataModel.getVersion())) {
                                evt.setCancel(true);
                                return;
                            }
                            String parentNumber=DataModelUtils.getParentLongNumber(longNumber);
                            // The node is removed from the tree, node map and sequence map, then
                            // the parent is selected.
                            treeview.deleteNode(longNumber);
                            Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>)SerializationUtils.deSerializeFromBase64(this.getPageCache().get(TREENODE_CACHE));
                            treeNodeMap.remove(longNumber);
                            cacheTreeNodeMap(treeNodeMap);
                            Map<String, Integer> groupSeq = this.getGroupSeqMap();
                            groupSeq.remove(longNumber);
                            cacheGroupSeqMap(groupSeq);
                            // Selecting the parent flushes the grid into the group being deleted;
                            // its collection is removed only afterwards, so that flush still finds
                            // it.
                            treeNodeClick(DefaultDataFieldGroupEnum.getEnumByNumber(parentNumber), parentNumber);
                            extDataModel.removeByIndex(extDataModel.getIndex(longNumber));
                            Set<String> groupNumber = this.getGroupNumberSet();
                            groupNumber.remove(DataModelUtils.getNumber(longNumber).toLowerCase());
                            cacheGroupNumberMap(groupNumber);
                        }
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "ExtDataModelPlugin_54", "fi-ai-formplugin", new Object[0]));
                }
                break;
            case BTNEDIT:
                if (!longNumber.equals(DefaultDataFieldGroupEnum.SYSTEM.getKey()) && !longNumber.equals(DefaultDataFieldGroupEnum.HEAD.getKey()) && !longNumber.equals(DefaultDataFieldGroupEnum.ENTRY.getKey())) {
                    // Editing a group of a saved model is blocked under the same history rule as
                    // deleting.
                    if (isEdit() && NoCanDeleteEdit(getModelId(), extDataModel.getNumber(), longNumber, extDataModel.getVersion())) {
                        evt.setCancel(true);
                        return;
                    }
                    DynamicObjectCollection entrys = this.getModel().getEntryEntity(MAIN_ENTRY);
                    // The group's number may change only while its grid has no rows.
                    boolean isEditNumber=entrys.isEmpty();
                    showFieldGroup(longNumber, isEditNumber,"EDIT");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能编辑。", "ExtDataModelPlugin_57", "fi-ai-formplugin", new Object[0]));
                }
                break;
            case BTNADD:
                // Under SYSTEM nothing is added and the return skips the final cache; roots open
                // the add dialog directly, deeper groups go through the depth check.
                if (longNumber.equals(DefaultDataFieldGroupEnum.SYSTEM.getKey())) {
                    this.getView().showTipNotification(ResManager.loadKDString("系统字段结构不能新增下级节点。", "ExtDataModelPlugin_58", "fi-ai-formplugin", new Object[0]));
                    return;
                } else if (longNumber.equals(DefaultDataFieldGroupEnum.HEAD.getKey()) || longNumber.equals(DefaultDataFieldGroupEnum.ENTRY.getKey())) {
                    showFieldGroup(longNumber, true,"ADDNEW");
                } else {
                    isOpenAddNew(longNumber);
                }
                // Flushes the grid again after the dialog request; showFieldGroup has already
                // flushed once.
                saveEntryFieldsToDataModel(this.getPageCache().get(GROUP_SELECTED));
                break;
        }
        cacheExtDataModel(extDataModel);
    }

    /**
     * 判断不能删除
     */
    private boolean NoCanDeleteEdit(Long id, String number, String longNumber, Object version) {
        // Version 1 (or no version) never blocks. From later versions on, a model with external
        // data blocks changes to a group that a group row of the previous version still names.
        if(version!=null && ObjectConverterFactory.getInteger(version)!=1) {
            // A model with no external data never blocks.
            if (!DataModelDaoImpl.isHavingExtData(id)) {
                return false;
            }
            // Compares the last segment of the group's long number with each group number of the
            // previous version; for "H|g1" it looks for "g1". The DataSet is closed by
            // try-with-resources.
            try (DataSet rows = DataModelDaoImpl.queryLastDataModelGroupNumberByNumber(number, ObjectConverterFactory.getInteger(version))) {
                if (rows != null) {
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        if (DataModelUtils.getNumber(longNumber).equals(row.getString("fgroupnumber"))) {
                            this.getView().showTipNotification(ResManager.loadKDString("此模型已接入外部数据且历史版本存在此分组，不能删除或修改。", "ExtDataModelPlugin_59", "fi-ai-formplugin", new Object[0]));
                            return true;
                        }
                    }
                }
            }
            return false;
        }else {
            return false;
        }
    }

    /**
     * 分组新增或编辑
     */
    private void showFieldGroup(String longNumber, boolean isEditNumber, String status) {
        // Flushes the grid first, so bad rows stop the dialog from opening. The group named by
        // longNumber and its root must exist in the model, as their names, id and type are read
        // directly.
        saveEntryFieldsToDataModel(this.getPageCache().get(GROUP_SELECTED));
        DataModelCfg dataModel=this.getExtDataModel();
        FormShowParameter modelFldGrp = new FormShowParameter();
        modelFldGrp.setFormId("fah_ext_model_fldgrp");
        modelFldGrp.getOpenStyle().setShowType(ShowType.Modal);
        modelFldGrp.setStatus(OperationStatus.EDIT);
        modelFldGrp.setCloseCallBack(new CloseCallBack(this, "showFieldGroup"));
        String extDataModelNumber = (String) this.getModel().getValue("number");
        modelFldGrp.setCustomParam("extDataModelNumber", extDataModelNumber);
        modelFldGrp.setCustomParam("extDataModel",SerializationUtils.serializeToBase64(getExtDataModel()));
        // The group-number set goes as JSON so the dialog can see which numbers are taken.
        modelFldGrp.setCustomParam("groupNumberSet",SerializationUtils.toJsonString(getGroupNumberSet()));
        modelFldGrp.setCustomParam("isEditNumber", isEditNumber);
        modelFldGrp.setCustomParam("status", status);
        modelFldGrp.setCustomParam("isEditable",isEditable());
        modelFldGrp.setCustomParam("currentNodeName",dataModel.get(longNumber).getName());
        modelFldGrp.setCustomParam("grouptypeName",dataModel.get(DataModelUtils.getRootNumber(longNumber)).getName());
        modelFldGrp.setCustomParam("longNumber", longNumber);
        modelFldGrp.setCustomParam("id", dataModel.get(longNumber).getId());
        // Sends the highest child sequence recorded for this group as parent, or 0 when it has no
        // children yet.
        modelFldGrp.setCustomParam("seq",getGroupSeqMap().get(longNumber)!=null?getGroupSeqMap().get(longNumber): 0);
        modelFldGrp.setCustomParam("groupType",dataModel.get(longNumber).getGroupType().getKey());
        this.getView().showForm(modelFldGrp);
    }

    @Override
    public void initialize() {
        // Group button clicks are registered here, so beforeClick runs for BTNEDIT, BTNDELETE and
        // BTNADD.
        this.addClickListeners(BTNEDIT, BTNDELETE,BTNADD);//分组按钮点击监听
        // A form opened in view status hides the save, preview, edit, publish and enable items.
        if(OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(false,BAR_SAVE, BAR_PREVIEW,BAR_EDIT,BAR_PUBLISH,BAR_ENABLE);
        }
    }

    private void isOpenAddNew(String longNumber) {
        // Depth is the number of '|'-separated segments: a header group like "H|g1" cannot get
        // children, and an entry group can have at most two levels below its root, so "E|e1"
        // accepts a child but "E|e1|x" does not.
        String[] splitLongNumber = longNumber.split("\\|");
        if(splitLongNumber.length==2 && splitLongNumber[0].equals(DefaultDataFieldGroupEnum.HEAD.getKey())) {
            this.getView().showTipNotification(ResManager.loadKDString("数据头分组结构不能新增二级节点。","ExtDataModelPlugin_60","fi-ai-formplugin",new Object[0] ));
        }
        else if(splitLongNumber.length == 3 && splitLongNumber[0].equals(DefaultDataFieldGroupEnum.ENTRY.getKey())) {
            this.getView().showTipNotification(ResManager.loadKDString("数据分录分组不能新增三级节点。","ExtDataModelPlugin_61","fi-ai-formplugin",new Object[0] ));
        } else {
            showFieldGroup(longNumber, true,"ADDNEW");
        }
    }

    /**
     * 搜索
     * @param searchEnterEvent
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Matches search text against cached tree nodes and moves to a match: the next match after
        // the selected group when it is itself a match, wrapping to the first, otherwise the first
        // match. Example: matches [a, b, c] with b selected moves to c, with c selected back to a.
        List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
        if (searchFields!=null && !searchFields.isEmpty()){
            Set<String> treeIdSet=new HashSet<>(16);
            //查缓存
            Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>)SerializationUtils.deSerializeFromBase64(this.getPageCache().get(TREENODE_CACHE));
            for (Map<String, Object> searchField : searchFields) {
                List<String> fieldNames = (List<String>) searchField.get("fieldName");
                // Values are lowercased and compared with the lowercased node key and text.
                List<String> values = ((List<String>) searchField.get("value")).stream().map(o->o.toLowerCase()).collect(Collectors.toList());
                boolean isSearchNumber = fieldNames.contains("number");
                boolean isSearchName = fieldNames.contains("name");
                for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
                    TreeNode treeNode=entry.getValue();
                    String longNumber=entry.getKey();
                    for (String searchText : values) {
                        // Number searches look at the last segment of the key, name searches at
                        // the node text; one hit on any value adds the node.
                        if ((isSearchNumber && DataModelUtils.getNumber(longNumber).contains(searchText)) || (isSearchName && treeNode.getText().toLowerCase().contains(searchText))) {
                            treeIdSet.add(longNumber);
                        }
                    }
                }
            }
            if(treeIdSet.isEmpty()){
                return;
            }
            // The order comes from the HashSet, so "next" follows that order rather than tree
            // order.
            List<String> treeIdList = new ArrayList<>(treeIdSet);
            TreeView tree = this.getControl(LEFT_TREE);
            String selectedGroup = this.getPageCache().get(GROUP_SELECTED);
            if(StringUtils.isNotEmpty(selectedGroup)&&treeIdList.contains(selectedGroup)){
                int i = treeIdList.indexOf(selectedGroup);
                if(i==treeIdList.size()-1){
                    TreeNode treeNode = treeNodeMap.get(treeIdList.get(0));
                    if(StringUtils.isNotEmpty(treeNode.getParentid())) {
                        tree.expand(treeNode.getParentid());
                    }
                    tree.focusNode(treeNode);
                    // Moving through treeNodeClick flushes the current grid, so bad rows stop the
                    // jump with an error.
                    treeNodeClick(DefaultDataFieldGroupEnum.getEnumByNumber(treeIdList.get(0)), treeIdList.get(0));
                }else {
                    TreeNode treeNode = treeNodeMap.get(treeIdList.get(i+1));
                    if(StringUtils.isNotEmpty(treeNode.getParentid())) {
                        tree.expand(treeNode.getParentid());
                    }
                    tree.focusNode(treeNode);
                    treeNodeClick(DefaultDataFieldGroupEnum.getEnumByNumber(treeIdList.get(i+1)), treeIdList.get(i+1));
                }
            }else{
                TreeNode treeNode=treeNodeMap.get(treeIdList.get(0));
                if (StringUtils.isNotEmpty(treeNode.getParentid())) {
                    tree.expand(treeNode.getParentid());
                }
                tree.focusNode(treeNode);
                treeNodeClick(DefaultDataFieldGroupEnum.getEnumByNumber(treeIdList.get(0)), treeIdList.get(0));
            }
        }
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The platform's own change check is turned off; close() checks for changes itself through
        // isDataModelChanged.
        e.setCheckDataChange(false);
    }
}
