/*
 * Runs the group-editing dialog for the personalised settings of a business dimension combination.
 * It shows a tree of groups on the left, a grid of dimension rows for the focused group, and a set
 * of applicable organisations for each group. All working state lives in the page cache as
 * Base64-serialised objects: groupCache holds the (group id, (number, name)) tuples, orgGroupCache
 * maps group id strings to organisation lists, group_Data_Entry maps group id strings to saved
 * grid rows, lastNodeId names the group whose rows are in the grid, and treeNodeMap backs the
 * search box. afterCreateNewData seeds these caches from the launch parameters, tree clicks swap
 * grid rows in and out of group_Data_Entry, and modal child forms add, rename or assign
 * organisations to groups through closedCallBack. btnOk validates everything and returns the three
 * caches as one String array, in the same layout buildGroupData reads from dimCustomSetData.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.util.ContextUtil;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 业务维度组合分组编辑页面
 */
public class FahBizDimComCustomEdit extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    /**
     * Sets up the dialog after the empty model is created. buildGroupData must run first, because
     * it fills the tree and the group_Data_Entry cache that the selected-organisation branch below
     * refocuses and reads.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // The launch status decides what can be edited. In view mode every editing button is
        // disabled, including the organisation and confirm buttons. Otherwise only edit and delete
        // start disabled, because the tree opens focused on the root, which cannot be edited or
        // deleted.
        int status = (int) this.getView().getFormShowParameter().getCustomParam("dimCustomStatus");
        // 查看状态下禁用所有编辑按钮
        if (OperationStatus.VIEW.getValue() == status) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"btnedit", "btndel", "btnnew", "useorgset", "btnok"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"btnedit", "btndel"});
        }
        this.buildGroupData();

        
        //分组与组织选择联动
        String selectOrgStr = (String) this.getView().getFormShowParameter().getCustomParam("selectOrg");
        // selectOrg is a Base64 array from the parent. Element 3 is used as the group node id and
        // cache key, while elements 1, 2 and 4 only fill the label text.
        if (StringUtils.isNotEmpty(selectOrgStr)){
            Object[] selectOrg = (Object[])SerializationUtils.deSerializeFromBase64(selectOrgStr);
            if (null != selectOrg) {
                Label label = (Label) this.getControl("labelap");
                TreeView tree = (TreeView) this.getControl("treeviewap");
                TreeNode treeNode = new TreeNode();
                treeNode.setId(String.valueOf(selectOrg[3]));
                tree.focusNode(treeNode);
                // Recording this group as lastNodeId makes the next tree click save the rows
                // loaded below under this group instead of dropping them.
                this.getPageCache().put("lastNodeId", String.valueOf(selectOrg[3]));
                // The label tells the user which organisation was searched for and which group
                // holds it.
                label.setText(String.format(ResManager.loadKDString("当前搜索组织【%1$s，%2$s】，所在分组：【%3$s】", "FahBizDimComCustomEdit_01", "fi-ai-formplugin", new Object[0]), selectOrg[1], selectOrg[2], selectOrg[4]));
                //设置单据分录数据
                String groupDataEntry = this.getPageCache().get("group_Data_Entry");
                if (StringUtils.isNotEmpty(groupDataEntry)){
                    Map<String, List<Object[]>> groupDataMap = (Map<String, List<Object[]>>) SerializationUtils.deSerializeFromBase64(groupDataEntry);
                    // Saved rows are laid out as [dimension type id, number, enable, mustrecord].
                    // Index 1 is kept for the caller and is not written back into the grid.
                    List<Object[]> entryData = groupDataMap.get(String.valueOf(selectOrg[3]));
                    // If the group has no saved rows, the grid is left untouched.
                    if (null != entryData && !entryData.isEmpty()) {
                        this.getModel().deleteEntryData("entryentity");
                        this.getModel().batchCreateNewEntryRow("entryentity", entryData.size());
                        int index = 0;
                        for (Object[] object : entryData) {
                            this.getModel().setValue("dimassttype", object[0], index);
                            this.getModel().setValue("enable", object[2], index);
                            this.getModel().setValue("mustrecord", object[3], index);
                            index++;
                        }
                    }
                    //事件规则赋值
                    buildEntryEventData();
                }
            }
        }
        // Only the presence of isFromEventRule matters, not its value. From an event rule, the
        // grid and the new-group button are locked. Otherwise the preset and custom value columns
        // are hidden, since only event-rule mode fills them.
        boolean isFromEventRule = this.getView().getFormShowParameter().getCustomParam("isFromEventRule") != null;
        if (isFromEventRule){
            this.getView().setEnable(Boolean.valueOf(false),new String[]{"entryentity","btnnew"});
        }else {
            this.getView().setVisible(false,new String[]{"presetvalue"});
            this.getView().setVisible(false,new String[]{"customvalue"});
        }
    }

    /**
     * Fills the page caches and the tree from the launch parameters, in order of precedence. First
     * comes a combined dimCustomSetData array whose elements 0, 1 and 2 are the group,
     * organisation and row caches. Next come three separate parameters. Last is an empty tree
     * under the root, with a prompt to create groups first. The caches keep the Base64 strings as
     * received; they are deserialised only when read.
     */
    private void buildGroupData() {

        String dimCustomSetData = (String) this.getView().getFormShowParameter().getCustomParam("dimCustomSetData");
        Label label = (Label)this.getControl("labelap");
        if (StringUtils.isNotEmpty(dimCustomSetData)) {
            // The element order matches what btnOk returns, so a result handed back to the parent
            // can be passed in again unchanged.
            String[] dimCustomSetArray = (String[]) SerializationUtils.deSerializeFromBase64(dimCustomSetData);
            String groupData = dimCustomSetArray[0];
            List<PairTuple<Long, PairTuple<String, String>>> groupList = (List<PairTuple<Long, PairTuple<String, String>>>) SerializationUtils.deSerializeFromBase64(groupData);
            this.buildLeftTree(groupList,"root");
            this.getPageCache().put("groupCache", dimCustomSetArray[0]);
            this.getPageCache().put("orgGroupCache", dimCustomSetArray[1]);
            this.getPageCache().put("group_Data_Entry", dimCustomSetArray[2]);
            label.setText("");
        } else {
            String customSetData = (String) this.getView().getFormShowParameter().getCustomParam("dimCustomSetGroupData");
            if (StringUtils.isNotEmpty(customSetData)) {
                this.getPageCache().put("groupCache", customSetData);
                this.getPageCache().put("orgGroupCache", (String) this.getView().getFormShowParameter().getCustomParam("dimCustomSetOrgData"));
                this.getPageCache().put("group_Data_Entry", (String) this.getView().getFormShowParameter().getCustomParam("dimCustomSetEntryData"));
                List<PairTuple<Long, PairTuple<String, String>>> groupList = (List<PairTuple<Long, PairTuple<String, String>>>) SerializationUtils.deSerializeFromBase64(customSetData);
                this.buildLeftTree(groupList,"root");
                label.setText("");
            } else {
                // Nothing is put into groupCache here, so btnOk will ask for a group until one is
                // created.
                this.buildLeftTree(null,"root");
                label.setText(ResManager.loadKDString("请先设置分组，在对应分组下设置个性化数据", "FahBizDimComCustomEdit_02", "fi-ai-formplugin", new Object[0]));
            }

        }
    }

    /**
     * Fills the grid with default rows from the params launch parameter, used when a group has no
     * saved rows. The columns of each params element depend on the mode. From an event rule,
     * indexes 1 to 4 are enable, mustrecord, preset value and custom value. Otherwise, indexes 2
     * and 3 are enable and mustrecord, the same positions as in saved rows. A null or empty list
     * leaves the grid unchanged.
     */
    private void buildEntryData() {

        String paramStr = (String) this.getView().getFormShowParameter().getCustomParam("params");
        List<Object[]> params = (List<Object[]>) SerializationUtils.deSerializeFromBase64(paramStr);
        if (params == null || params.isEmpty()) {
            return;
        }
        // 设置单据体数据

        this.getModel().deleteEntryData("entryentity");
        // Existing rows are deleted first, so the new rows start at index 0 and line up with the
        // loop counter.
        this.getModel().batchCreateNewEntryRow("entryentity", params.size());

        int index = 0;
        for (Object[] object : params) {
            this.getModel().setValue("dimassttype", object[0], index);
            Object customParam = this.getView().getFormShowParameter().getCustomParam("isFromEventRule");
            if (customParam != null){
                this.getModel().setValue("enable", object[1], index);
                this.getModel().setValue("mustrecord", object[2], index);
                this.getModel().setValue("presetvalue", object[3], index);
                this.getModel().setValue("customvalue", object[4], index);
            }else {
                this.getModel().setValue("enable", object[2], index);
                this.getModel().setValue("mustrecord", object[3], index);
            }
            index++;
        }
    }
    /**
     * 构造事件规则分录预置字段
     *
     */
    private void buildEntryEventData() {

        // Does work only in event-rule mode. It writes preset and custom values from params into
        // existing rows by position, so grid row i must already match params element i. No rows
        // are created here.
        Object customParam = this.getView().getFormShowParameter().getCustomParam("isFromEventRule");
        if (customParam == null){
            return;
        }
        String paramStr = (String) this.getView().getFormShowParameter().getCustomParam("params");
        List<Object[]> params = (List<Object[]>) SerializationUtils.deSerializeFromBase64(paramStr);
        if (params == null || params.isEmpty()) {
            return;
        }
        // 设置单据体数据
        int index = 0;
        for (Object[] object : params) {
            this.getModel().setValue("presetvalue", object[3], index);
            this.getModel().setValue("customvalue", object[4], index);
            index++;
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
    }

    /**
     * Registers the four buttons, the toolbar whose useorgset item reaches itemClick, the group
     * tree for node clicks, and the search box for Enter.
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btnnew", "btnedit", "btndel"});
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        tree.addTreeNodeClickListener(this);

        Search search = (Search) this.getView().getControl("searchap");
        search.addEnterListener(this);
    }

    /**
     * Only the useorgset toolbar item is handled here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("useorgset".equals(key)) {
            useOrgSet();
        }
    }

    /**
     * Opens the organisation picker for the focused group after a permission check on the business
     * dimension combination entity. The picker receives the group id, the group name, the
     * event-rule flag and the group's current organisations. Its result arrives in closedCallBack
     * under the useorgset action.
     */
    private void useOrgSet() {
        // Without the permission the method stops here, before any form opens.
        boolean permission = PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), null, null, "fah_biz_dim_combine", "423GI6DA+8L0");
        if (!permission) {
            this.getView().showTipNotification(ResManager.loadKDString("无“业务维度组合”的“维护个性化设置”权限，请联系管理员。", "FahBizDimComCustomEdit_03", "fi-ai-formplugin", new Object[0]));
            return;
        }
        TreeView tree = (TreeView) this.getControl("treeviewap");
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        // Organisations belong to individual groups, so the root, which stands for all groups, is
        // refused.
        if ("root".equals(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许设置适用组织。", "FahBizDimComCustomEdit_04", "fi-ai-formplugin", new Object[0]));
            return;
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fah_biz_dim_orgset");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("groupId", focusNodeId);
            parameter.setCustomParam("isFromEventRule",this.getView().getFormShowParameter().getCustomParam("isFromEventRule"));
            parameter.setCustomParam("groupName", tree.getTreeState().getFocusNode().get("text"));
            // The current organisation list is looked up in the page cache first, since that
            // reflects edits made in this dialog. It then falls back to the combined launch array
            // and finally to the separate launch parameter. A group with no entry yields null,
            // which is serialised and passed on as is.
            String orgGroupCache = this.getPageCache().get("orgGroupCache");
            if (StringUtils.isNotEmpty(orgGroupCache)) {
                Map<String, List<MappingValueTypeOrg>> orgGroupMap = (Map<String, List<MappingValueTypeOrg>>) SerializationUtils.deSerializeFromBase64(orgGroupCache);
                List<MappingValueTypeOrg> orgList = (List<MappingValueTypeOrg>) orgGroupMap.get(focusNodeId);
                parameter.setCustomParam("orgList", SerializationUtils.serializeToBase64(orgList));
            } else {
                String dimCustomSetData = (String) this.getView().getFormShowParameter().getCustomParam("dimCustomSetData");
                if (StringUtils.isNotEmpty(dimCustomSetData)) {
                    String[] dimCustomSetArray = (String[]) SerializationUtils.deSerializeFromBase64(dimCustomSetData);
                    Map<String, List<MappingValueTypeOrg>> orgGroupMap = (Map<String, List<MappingValueTypeOrg>>) SerializationUtils.deSerializeFromBase64(dimCustomSetArray[1]);
                    List<MappingValueTypeOrg> typeOrgs = (List<MappingValueTypeOrg>) orgGroupMap.get(focusNodeId);
                    parameter.setCustomParam("orgList", SerializationUtils.serializeToBase64(typeOrgs));
                } else {
                    String orgData = (String) this.getView().getFormShowParameter().getCustomParam("dimCustomSetOrgData");
                    if (StringUtils.isNotEmpty(orgData)) {
                        Map<String, List<MappingValueTypeOrg>> orgGroupMap = (Map<String, List<MappingValueTypeOrg>>) SerializationUtils.deSerializeFromBase64(orgData);
                        List<MappingValueTypeOrg> typeOrgs = (List<MappingValueTypeOrg>) orgGroupMap.get(focusNodeId);
                        parameter.setCustomParam("orgList", SerializationUtils.serializeToBase64(typeOrgs));
                    } else {
                        parameter.setCustomParam("orgList", null);
                    }
                }
            }

            parameter.setCloseCallBack(new CloseCallBack(this, "useorgset"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Dispatches the four buttons. New and edit open the same group dialog, told apart by the
     * param value, and both pass the current groupCache. Their results come back through
     * closedCallBack under the button key.
     */
    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        switch (itemKey) {
            case "btnnew": {
                TreeView treeNew = (TreeView) this.getControl("treeviewap");
                String focusNewId = treeNew.getTreeState().getFocusNodeId();
                // Remembering the focused group now lets closedCallBack save the grid rows under
                // it once the new group has taken the focus.
                this.getPageCache().put("lastNodeId", focusNewId);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("fah_biz_dimgroup");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("param", "btnnew");
                parameter.setCustomParam("groupCache", this.getPageCache().get("groupCache"));
                parameter.setCloseCallBack(new CloseCallBack(this, "btnnew"));
                this.getView().showForm(parameter);
                break;
            }
            case "btnok":
                this.btnOk();
                break;
            case "btndel": {
                TreeView tree = (TreeView) this.getControl("treeviewap");
                String focusNodeId = tree.getTreeState().getFocusNodeId();
                // The root is not a stored group, and its id would also fail the Long parse in
                // confirmCallBack.
                if ("root".equals(focusNodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("不可删除根节点。", "FahBizDimComCustomEdit_09", "fi-ai-formplugin", new Object[0]));
                    return;
                }

                // Deletion happens only after the user answers Yes, in confirmCallBack under the
                // tree_deletenode id.
                this.getView().showConfirm(ResManager.loadKDString("删除分组将会删除该分组下配置的所有维度设置信息及适用组织设置信息，请确认是否需要删除？", "FahBizDimComCustomEdit_12", "fi-ai-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("tree_deletenode", this));
                break;
            }
            case "btnedit": {
                TreeView treeEdit = (TreeView) this.getControl("treeviewap");
                String focusEditId = treeEdit.getTreeState().getFocusNodeId();
                FormShowParameter parameterEdit = new FormShowParameter();
                parameterEdit.setFormId("fah_biz_dimgroup");
                parameterEdit.getOpenStyle().setShowType(ShowType.Modal);
                parameterEdit.setCustomParam("param", "btnedit");
                parameterEdit.setCustomParam("nodeId", focusEditId);
                parameterEdit.setCustomParam("groupCache", this.getPageCache().get("groupCache"));
                parameterEdit.setCloseCallBack(new CloseCallBack(this, "btnedit"));
                this.getView().showForm(parameterEdit);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Validates and returns the whole result. The steps run in a fixed order: the permission
     * check, then groupCache must be set, then the focused group's grid rows are folded into the
     * row map, then every group must have organisations. Any failure shows a tip and keeps the
     * dialog open.
     */
    private void btnOk() {

        boolean permission = PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), null, null, "fah_biz_dim_combine", "423GI6DA+8L0");
        if (!permission) {
            this.getView().showTipNotification(ResManager.loadKDString("无“业务维度组合”的“维护个性化设置”权限，请联系管理员。", "FahBizDimComCustomEdit_03", "fi-ai-formplugin", new Object[0]));
            return;
        }
        TreeView treeSave = (TreeView) this.getControl("treeviewap");
        String focusSaveId = treeSave.getTreeState().getFocusNodeId();
        String saveGroupCache = this.getPageCache().get("groupCache");
        if (StringUtils.isEmpty(saveGroupCache)) {
            this.getView().showTipNotification(ResManager.loadKDString("请设置分组。", "FahBizDimComCustomEdit_08", "fi-ai-formplugin", new Object[0]));
            return;
        }

        //保存分录值
        Map<String, List<Object[]>> groupDataMap = new LinkedHashMap<>();
        String groupDataEntry = this.getPageCache().get("group_Data_Entry");
        if (StringUtils.isNotEmpty(groupDataEntry)){
            groupDataMap = (Map<String, List<Object[]>>) SerializationUtils.deSerializeFromBase64(groupDataEntry);
        }
        // The root shows no group's rows, so only a real group's grid is captured, and those rows
        // replace that group's saved entry. The updated map is only returned, not written back to
        // the page cache.
        if (!"root".equals(focusSaveId)){

            DynamicObjectCollection dynamicCollection = this.getModel().getEntryEntity("entryentity");
            List<Object[]> dataList = new LinkedList<>();
            for (DynamicObject dynamic : dynamicCollection) {
                DynamicObject dyn = (DynamicObject) dynamic.get("dimassttype");
                // This uses the same row layout as groupEntryDataCache, so treeNodeClick and
                // afterCreateNewData can read these rows back.
                dataList.add(new Object[]{dyn.get("id"), dyn.get("number"), dynamic.get("enable"), dynamic.get("mustrecord")});
            }
            groupDataMap.put(focusSaveId,dataList);
        }

        String orgGroupCache = this.getPageCache().get("orgGroupCache");
        if (StringUtils.isEmpty(orgGroupCache)) {
            this.getView().showTipNotification(ResManager.loadKDString("请设置适用组织。", "FahBizDimComCustomEdit_05", "fi-ai-formplugin", new Object[0]));
            return;
        }

        Map<String, List<MappingValueTypeOrg>> orgGroupMap = (Map<String, List<MappingValueTypeOrg>>) SerializationUtils.deSerializeFromBase64(orgGroupCache);
        List<PairTuple<Long, PairTuple<String, String>>> groupList = (List<PairTuple<Long, PairTuple<String, String>>>) SerializationUtils.deSerializeFromBase64(saveGroupCache);

        // Every group needs at least one organisation, and the first group without any stops the
        // save and is named in the tip. For example, with groups 101 and 102 and organisations set
        // only for 101, the tip names group 102.
        for (PairTuple<Long, PairTuple<String, String>> pair : groupList) {
            // Group ids are Long in the tuples but String keys in the organisation map, hence the
            // toString.
            List<MappingValueTypeOrg> valueTypeOrgs = orgGroupMap.get(((Long) pair.getKey()).toString());
            if (null == valueTypeOrgs || valueTypeOrgs.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("分组【%1$s】请设置适用组织。", "FahBizDimComCustomEdit_06", "fi-ai-formplugin", new Object[0]), ((PairTuple) pair.getValue()).getValue()));
                return;
            }
        }

        // The three parts follow the dimCustomSetData layout: groups, organisations, then grid
        // rows per group. Each part is Base64 encoded, and the array is wrapped in one more Base64
        // string.
        this.getView().returnDataToParent(SerializationUtils.serializeToBase64(new String[]{saveGroupCache, orgGroupCache,SerializationUtils.serializeToBase64(groupDataMap)}));
        this.getView().close();
    }

    /**
     * After a Yes, deletes the focused group. Its organisations, saved rows and tuple are removed
     * from their caches, which are written back. Then the tree node is removed, the focus returns
     * to the root and the grid is emptied.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        if ("tree_deletenode".equals(callBackId) && MessageBoxResult.Yes == result) {
            TreeView tree = (TreeView) this.getControl("treeviewap");
            String focusNodeId = tree.getTreeState().getFocusNodeId();
            String orgGroupCache = this.getPageCache().get("orgGroupCache");
            if (StringUtils.isNotEmpty(orgGroupCache)) {
                Map<String, List<MappingValueTypeOrg>> orgGroupMap = (Map<String, List<MappingValueTypeOrg>>) SerializationUtils.deSerializeFromBase64(orgGroupCache);
                orgGroupMap.remove(focusNodeId);
                this.getPageCache().put("orgGroupCache", SerializationUtils.serializeToBase64(orgGroupMap));
            }
            String groupDataEntry = this.getPageCache().get("group_Data_Entry");
            if (StringUtils.isNotEmpty(groupDataEntry)){
                Map<String, List<Object[]>> groupDataEntryMap = (Map<String, List<Object[]>>) SerializationUtils.deSerializeFromBase64(groupDataEntry);
                groupDataEntryMap.remove(focusNodeId);
                this.getPageCache().put("group_Data_Entry", SerializationUtils.serializeToBase64(groupDataEntryMap));
            }
            String groupCache = this.getPageCache().get("groupCache");
            if (StringUtils.isNotEmpty(groupCache)) {
                List<PairTuple<Long, PairTuple<String, String>>> list = (List<PairTuple<Long, PairTuple<String, String>>>) SerializationUtils.deSerializeFromBase64(groupCache);
                Iterator<PairTuple<Long, PairTuple<String, String>>> iterator = list.iterator();
                while (iterator.hasNext()) {
                    PairTuple<Long, PairTuple<String, String>> param = iterator.next();
                    // Tuple keys are Long while tree ids are strings, so the id is parsed for the
                    // comparison. Only the first match is removed.
                    if (param.getKey().equals(Long.parseLong(focusNodeId))) {
                        iterator.remove();
                        break;
                    }
                }
                String base64 = SerializationUtils.serializeToBase64(list);
                this.getPageCache().put("groupCache", base64);
            }
            tree.deleteNode(focusNodeId);
            TreeNode treeNode = new TreeNode();
            treeNode.setId("root");
            tree.focusNode(treeNode);
            // Setting lastNodeId to root stops the next tree click from saving the cleared grid
            // under the deleted group's id.
            this.getPageCache().put("lastNodeId", "root");
            this.getModel().deleteEntryData("entryentity");
            this.getView().setEnable(Boolean.FALSE, new String[]{"btnedit", "btndel"});
        }
    }

    /**
     * Applies the results of the modal child forms. An empty return means the child closed without
     * data, so nothing changes. groupCache is loaded up front, as an empty list when unset,
     * because the new and edit branches rebuild it.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {

        super.closedCallBack(event);
        String returnData = (String) event.getReturnData();
        if (StringUtils.isEmpty(returnData)) {
            return;
        }
        String groupCache = this.getPageCache().get("groupCache");
        List<PairTuple<Long, PairTuple<String, String>>> list;
        if (StringUtils.isEmpty(groupCache)) {
            list = new LinkedList<>();
        } else {
            list = (List<PairTuple<Long, PairTuple<String, String>>>) SerializationUtils.deSerializeFromBase64(groupCache);
        }

        String actionId = event.getActionId();
        PairTuple pairTuple;
        switch (actionId) {
            case "btnnew":
                // The new group tuple is appended and the tree is rebuilt with the new group
                // focused. groupEntryDataCache then saves the grid under the group that was
                // focused when the button was pressed and makes the new group lastNodeId. Only
                // after that is the grid reset to the default rows.
                pairTuple = (PairTuple) SerializationUtils.deSerializeFromBase64(returnData);
                list.add(pairTuple);
                this.getPageCache().put("groupCache", SerializationUtils.serializeToBase64(list));
                this.buildLeftTree(list,((Long)pairTuple.getKey()).toString());

                groupEntryDataCache();
                buildEntryData();
                this.getView().setEnable(Boolean.TRUE, new String[]{"btnedit", "btndel"});
                break;
            case "btnedit":
                // The edited tuple replaces the one with the same id in place, keeping the tree
                // order. The grid rows are not touched.
                PairTuple<Long, PairTuple<String, String>> pairTupleEdit = (PairTuple<Long, PairTuple<String, String>>) SerializationUtils.deSerializeFromBase64(returnData);
                List<PairTuple<Long, PairTuple<String, String>>> editList = new LinkedList();
                for (PairTuple<Long, PairTuple<String, String>> tuple : list) {
                    if (pairTupleEdit.getKey().equals(tuple.getKey())) {
                        editList.add(pairTupleEdit);
                    } else {
                        editList.add(tuple);
                    }
                }
                this.getPageCache().put("groupCache", SerializationUtils.serializeToBase64(editList));
                this.buildLeftTree(editList,((Long)pairTupleEdit.getKey()).toString());
                break;
            case "useorgset":
                // The selected organisations are checked against every other group before they are
                // stored for the focused group. For example, if group 101 already holds
                // organisation id 5 and the user picks 5 and 7 for group 102, the tip names
                // organisation 5 and group 101, and the map is left unchanged.
                List<MappingValueTypeOrg> result = (List<MappingValueTypeOrg>) SerializationUtils.deSerializeFromBase64(returnData);
                Map<String, List<MappingValueTypeOrg>> orgGroupMap;
                String orgGroupCache = this.getPageCache().get("orgGroupCache");
                TreeView treeEdit = (TreeView) this.getControl("treeviewap");
                String focusEditId = treeEdit.getTreeState().getFocusNodeId();
                // With no stored organisations there is nothing to conflict with, so the check is
                // skipped.
                if (StringUtils.isEmpty(orgGroupCache)) {
                    orgGroupMap = new LinkedHashMap<>();
                } else {

                    orgGroupMap = (Map<String, List<MappingValueTypeOrg>>) SerializationUtils.deSerializeFromBase64(orgGroupCache);
                    String saveGroupCache = this.getPageCache().get("groupCache");
                    List<PairTuple<Long, PairTuple<String, String>>> groupList = (List<PairTuple<Long, PairTuple<String, String>>>) SerializationUtils.deSerializeFromBase64(saveGroupCache);

                    for (Map.Entry<String, List<MappingValueTypeOrg>> map : orgGroupMap.entrySet()){
                        //排除当前组
                        if (focusEditId.equals(map.getKey())){
                            continue;
                        }
                        for (MappingValueTypeOrg valueOrg : map.getValue()){
                            for (MappingValueTypeOrg selectMappingOrg : result){
                                if (valueOrg.getId().equals(selectMappingOrg.getId())){
                                    for (PairTuple<Long, PairTuple<String, String>> pair : groupList) {
                                        // Map keys are strings, so they are converted to Long to
                                        // find the tuple that supplies the group number and name
                                        // for the tip. A clash whose group has no tuple is not
                                        // reported.
                                        if (pair.getKey().equals(ObjectConverterFactory.getLong(map.getKey()))) {
                                            this.getView().showTipNotification(String.format(ResManager.loadKDString("组织【%1$s，%2$s】在分组【%3$s，%4$s】下已存在，一个业务维度组合下，适用组织不允许在不同分组中重复。", "FahBizDimComCustomEdit_10", "fi-ai-formplugin", new Object[0]), selectMappingOrg.getNumber(), selectMappingOrg.getName(), ((PairTuple)pair.getValue()).getKey(), ((PairTuple)pair.getValue()).getValue()));
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }

                }

                // The picker's list replaces any earlier list for this group and leaves the other
                // groups' entries as they are.
                orgGroupMap.put(focusEditId, result);
                this.getPageCache().put("orgGroupCache", SerializationUtils.serializeToBase64(orgGroupMap));
                break;
            default:
                break;
        }

    }
    /**
     * Saves the grid rows under lastNodeId, the group they were loaded for, unless lastNodeId is
     * empty or the root. It then moves lastNodeId to the tree's current focus. The map is returned
     * so callers can load the newly focused group's rows without reading the cache again. Callers
     * must run it before changing the grid, or the previous group's rows are lost.
     */
    private Map<String, List<Object[]>>groupEntryDataCache(){
        //保存上一个节点的分录数据
        Map<String, List<Object[]>> groupDataMap = new LinkedHashMap<>();
        String groupDataEntry = this.getPageCache().get("group_Data_Entry");
        if (StringUtils.isNotEmpty(groupDataEntry)){
            groupDataMap = (Map<String, List<Object[]>>) SerializationUtils.deSerializeFromBase64(groupDataEntry);
        }
        DynamicObjectCollection dynamicCollection = this.getModel().getEntryEntity("entryentity");
        List<Object[]> dataList = new LinkedList<>();
        for (DynamicObject dynamic : dynamicCollection) {
            DynamicObject dyn = (DynamicObject) dynamic.get("dimassttype");
            dataList.add(new Object[]{dyn.get("id"), dyn.get("number"), dynamic.get("enable"), dynamic.get("mustrecord")});
        }

        String lastNodeId = getPageCache().get("lastNodeId");
        // The root owns no rows, so a grid shown while the root was focused is never stored.
        if (StringUtils.isNotEmpty(lastNodeId) && ! "root".equals(lastNodeId)){
            groupDataMap.put(lastNodeId,dataList);
            this.getPageCache().put("group_Data_Entry", SerializationUtils.serializeToBase64(groupDataMap));
        }
        TreeView tree = (TreeView) this.getControl("treeviewap");
        String focus = tree.getTreeState().getFocusNodeId();
        this.getPageCache().put("lastNodeId",focus);
        return groupDataMap;
    }
    /**
     * Rebuilds the whole tree from the group tuples and focuses the node whose id is focusNode,
     * which is either root or a group id taken from the list.
     */
    private void buildLeftTree(List<PairTuple<Long, PairTuple<String, String>>> list, String focusNode) {

        TreeView tree = (TreeView) this.getControl("treeviewap");
        tree.deleteAllNodes();
        // getRoot also refreshes the treeNodeMap cache, so search sees the groups of this rebuild.
        TreeNode node = this.getRoot( list);
        tree.addNode(node);
        tree.updateNode(node);
        tree.focusNode(node.getTreeNode(focusNode));
    }

    /**
     * 生成分组树的根节点
     */
    private TreeNode getRoot(List<PairTuple<Long, PairTuple<String, String>>> list) {

        TreeNode root = new TreeNode();
        root.setId("root");
        root.setIsOpened(true);
        root.setText(ResManager.loadKDString("全部分组", "FahBizDimComCustomEdit_11", "fi-ai-formplugin", new Object[0]));
        Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>();
        if (list != null && !list.isEmpty()) {
            // Children follow the list order, and the LinkedHashMap keeps that same order for
            // search. Each tuple key is the group id; the inner key is the number, shown as the
            // long number, and the inner value is the name, shown as the text.
            for (PairTuple<Long, PairTuple<String, String>> pairTuple : list) {
                TreeNode node = new TreeNode();
                //分组id
                String id = ObjectConverterFactory.getString(pairTuple.getKey());
                node.setId(id);
                node.setText((String) pairTuple.getValue().getValue());
                node.setLongNumber((String) pairTuple.getValue().getKey());
                treeNodeMap.put(id, node);
                root.addChild(node);
            }
        }
        // This map is cached for search. The root is not in it, so search never selects the root.
        this.getPageCache().put("treeNodeMap", SerializationUtils.serializeToBase64(treeNodeMap));
        return root;
    }

    /**
     * Moves the focus to the next group whose number or name contains the text, using a
     * case-sensitive substring match. Matches are taken in tree order. If the focused node is a
     * match, the next match is chosen, wrapping to the first after the last; otherwise the first
     * match is chosen. For example, with matches 11, 12 and 13 and focus on 13, the focus goes to
     * 11.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        TreeView tree = (TreeView) this.getControl("treeviewap");
        // An empty search text does nothing.
        if (StringUtils.isEmpty(searchText)) {
            return;
        }

        List<String> treeIdList = new ArrayList<>(16);
        // 所有分组节点
        Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64((String) this.getPageCache().get("treeNodeMap"));
        for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
            if (entry.getValue().getLongNumber().contains(searchText) || entry.getValue().getText().contains(searchText)) {
                treeIdList.add(entry.getKey());
            }
        }

        if (treeIdList.isEmpty()) {
            return;
        }
        // 当前选中节点
        String selectedGroup = tree.getTreeState().getFocusNodeId();
        if (StringUtils.isNotEmpty(selectedGroup) && treeIdList.contains(selectedGroup)) {
            int i = treeIdList.indexOf(selectedGroup);
            TreeNode treeNode;
            if (i == treeIdList.size() - 1) {
                treeNode = treeNodeMap.get(treeIdList.get(0));
                tree.focusNode(treeNode);
                // The node is passed to the tree control's treeNodeClick as well as focused, so
                // the grid can follow the match.
                tree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
            } else {
                treeNode = treeNodeMap.get(treeIdList.get(i + 1));
                tree.focusNode(treeNode);
                tree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
            }
        } else {
            TreeNode treeNode = treeNodeMap.get(treeIdList.get(0));
            tree.focusNode(treeNode);
            tree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        }
    }

    /**
     * Swaps the grid when a node is clicked. The rows of the group being left are saved first,
     * then the clicked group's saved rows are loaded, or the default rows from params when it has
     * none. Edit and delete are enabled only for real groups.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

        TreeNodeClickListener.super.treeNodeClick(evt);
        String idStr = (String) evt.getNodeId();
        if ("root".equals(idStr)){
            // Root has no rows of its own, so the left group's rows are saved and the grid is emptied.
            groupEntryDataCache();
            this.getModel().deleteEntryData("entryentity");
        }else {
            //保存当前分组信息到缓存
            Map<String, List<Object[]>> groupDataMap = groupEntryDataCache();
            // The returned map already includes the rows just saved, so clicking the same group
            // again reloads what was on screen.
            List<Object[]> entryData = groupDataMap.get(idStr);
            if (null != entryData && !entryData.isEmpty()) {
                this.getModel().deleteEntryData("entryentity");
                this.getModel().batchCreateNewEntryRow("entryentity", entryData.size());
                int index = 0;
                for (Object[] object : entryData) {
                    this.getModel().setValue("dimassttype", object[0], index);
                    this.getModel().setValue("enable", object[2], index);
                    this.getModel().setValue("mustrecord", object[3], index);
                    index++;
                }
                // Saved rows carry no preset or custom values, so in event-rule mode these are
                // laid over them from params.
                buildEntryEventData();
            } else {
                buildEntryData();
            }
        }
        // groupEntryDataCache already set lastNodeId from the tree focus. This line makes it the
        // clicked node, whatever the focus state reports.
        this.getPageCache().put("lastNodeId",idStr);
        if ("root".equals(idStr)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"btnedit", "btndel"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"btnedit", "btndel"});
        }
    }
}
