/*
 * Drives a dialog for adding or editing one field group of an extended data model and returns the
 * result to the parent page. On open, the caller's custom parameters are read, the form is filled,
 * and the add/edit status, long number and original code are saved in the page cache as a
 * serialized map, so that later requests can read them. Pressing "btnok" runs two handlers in
 * order. The first, beforeClick, checks the name and code and cancels the click on any failure.
 * The second, click, builds the group record, sends it to the parent as JSON and closes the view.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.sequence.SequenceReader;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.StringUtils;

public class FahExtModelFldgrp extends AbstractFormPlugin {

    /**
     * 分组编码
     */
    private static final String GROUP_NUMBER = "GROUPP_NUMBER";
    /**
     * Cache key for the long number passed in by the caller, which is the position of the current
     * node. A new group is placed beneath it, and an edited group has its last segment replaced.
     */
    private static final String GROUPP_LONGNUMBER = "GROUPP_LONGNUMBER";
    /**
     * 单据状态
     */
    private static final String STATUS = "STATUS";
    /**
     * 缓存分组数据
     */
    private static final String GROUP_DATA_MAP = "GROUP_DATA_MAP";


    /**
     * 取得分组数据缓存
     * @return Map
     */
    private HashMap<String, String> getGroupNameMap() {
        // Each read returns a freshly deserialized copy, so a caller that changes the map must
        // write it back through cacheGroupDataMap. If the cache is empty, an empty map is stored
        // first, so later reads find an entry.
        HashMap<String, String> groupDataMap;
        if (!StringUtils.isEmpty(this.getPageCache().get(GROUP_DATA_MAP))) {
            groupDataMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get(GROUP_DATA_MAP));
        } else {
            groupDataMap = new HashMap<>(8);
            cacheGroupDataMap(groupDataMap);
        }
        return groupDataMap;
    }

    /**
     * 存入单据数据Map到缓存
     * @param groupDataMap 单据数据
     */
    private void cacheGroupDataMap(HashMap<String, String> groupDataMap) {
        this.getPageCache().put(GROUP_DATA_MAP, SerializationUtils.serializeToBase64(groupDataMap));
    }



    /**
     * Runs once when the dialog's data is created. Every value stored in the map here has to be
     * re-cached at the end of the method, or it is lost.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        HashMap<String, String> groupDataMap = getGroupNameMap();
        // 分组状态： 新增或修改 --> ADDNEW or EDIT
        groupDataMap.put(STATUS, (String) this.getView().getFormShowParameter().getCustomParam("status"));
        // 模型数据扩展结构 -> 字段分组长编码
        String longNumber = (String) this.getView().getFormShowParameter().getCustomParam("longNumber");
        groupDataMap.put(GROUPP_LONGNUMBER, longNumber);

        // 分组类型
        String groupTypeName = (String) this.getView().getFormShowParameter().getCustomParam("grouptypeName");
        this.getModel().setValue("grouptype", groupTypeName);


        // 若为修改单据，则为各个输入框赋初始值
        if ("EDIT".equals(groupDataMap.get(STATUS))) {
            // The original code is derived from the long number and kept in the cache. The
            // duplicate check in beforeClick then lets an edited group keep its own code.
            String groupNumber = DataModelUtils.getNumber(longNumber);
            groupDataMap.put(GROUP_NUMBER, groupNumber);
            // 是否可编辑
            boolean isEditNumber = (boolean) this.getView().getFormShowParameter().getCustomParam("isEditNumber");
            boolean isEditable = (boolean) this.getView().getFormShowParameter().getCustomParam("isEditable");
            // The code field is enabled here from isEditable and then set again from isEditNumber
            // below. Because the later call wins, the code can be locked while the name stays
            // editable.
            this.getView().setEnable(isEditable, "groupnumber");
            this.getView().setEnable(isEditable, "groupname");
            this.getView().setEnable(isEditable, "btnok");
            // 编码是否可编辑
            this.getView().setEnable(isEditNumber, "groupnumber");
            this.getModel().setValue("groupname", this.getView().getFormShowParameter().getCustomParam("currentNodeName"));
            this.getModel().setValue("groupnumber", groupNumber);
        }

        // Write-back is required because groupDataMap is a copy of the cached value.
        this.cacheGroupDataMap(groupDataMap);
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok");
    }


    /**
     * Runs before click for "btnok". Setting cancel on the event stops click from returning data.
     * The checks run in this order: name present, code format, sibling duplicate, model code,
     * field codes. Only the first failure is shown.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // 当点击了“确定”
        if (((Control) evt.getSource()).getKey().equals("btnok")) {
            // 检查分组名称是否为空
            HashSet<String> groupNumber = SerializationUtils.fromJsonString(
                    (String) this.getView().getFormShowParameter().getCustomParam("groupNumberSet"), HashSet.class);
            String name = (String) this.getModel().getValue("groupname");
            if (StringUtils.isEmpty(name)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写名称。", "FahExtModelFldgrp_0",
                        "fi-ai-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 检查编码是否合规
            String number = (String) this.getModel().getValue("groupnumber");
            // The code is lowercased before validation and comparison, and click lowercases it
            // again. For example, "Abc" is checked and stored as "abc".
            number = number.toLowerCase();//转为小写
            if (!DataModelUtils.isNumberMatch(number)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "编码只能由小写字母开头，且由字母、下划线和数字组成。", "FahExtModelFldgrp_1",
                        "fi-ai-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // 检查分组编码重复
            String status = this.getGroupNameMap().get(STATUS);
            // When adding, any code already in groupNumberSet is rejected. When editing, a match
            // counts only if the code differs from the original. For example, if a group with
            // original code "abc" is saved as "abc" while the set holds "abc", it passes. Changing
            // it to an existing "xyz" fails.
            if (("ADDNEW".equalsIgnoreCase(status) && groupNumber.contains(number))
                    || (!number.equalsIgnoreCase(this.getGroupNameMap().get(GROUP_NUMBER))
                    && groupNumber.contains(number) && "EDIT".equalsIgnoreCase(status))) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("编码“%s”重复。", "FahExtModelFldgrp_2",
                                "fi-ai-formplugin", new Object[0]), number));
                evt.setCancel(true);
                return;
            }

            // 检查分组编码与模型编码重复
            String jsonString = (String) this.getView().getFormShowParameter().getCustomParam("extDataModel");
            String extDataModelNumber = (String) this.getView().getFormShowParameter().getCustomParam("extDataModelNumber");
            DataModelCfg extDataModel = SerializationUtils.deSerializeFromBase64(jsonString);
            // The comparison ignores case, and it is skipped when the caller passed no model code.
            if (!StringUtils.isEmpty(extDataModelNumber) && number.equalsIgnoreCase(extDataModelNumber)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("分组编码与模型编码重复，请重新输入。",
                        "FahExtModelFldgrp_3", "fi-ai-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }


            // 检查分组编码与字段编码重复
            for (DataModelFieldCollection group : extDataModel) {
                // Groups with a null or empty collection are skipped. The inner loop then checks
                // every non-null field that has a code against the new group code, ignoring case.
                if (group.getCollections() != null && !group.getCollections().isEmpty()) {
                    for (DataModelFieldCfg fieldCfg : group) {
                        if (fieldCfg != null && fieldCfg.getNumber() != null
                                && number.equalsIgnoreCase(fieldCfg.getNumber())) {
                            // The row shown to the user is the field's seq plus one, which gives a
                            // one-based row number to go with the group name.
                            this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString("分组编码与分组“%1$s”下的第“%2$s”行字段编码重复，请重新输入。",
                                            "FahExtModelFldgrp_4", "fi-ai-formplugin",
                                            new Object[0]), group.getName(), fieldCfg.getSeq() + 1));
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }


    }

    /**
     * Runs only after beforeClick lets the click through. The map built here is the contract with
     * the parent page: grouptype, groupname, groupnumber, id, parentid and seq when adding, then
     * longnumber, groupLongNumber and status.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 当点击了“确定”
        if (((Control) evt.getSource()).getKey().equals("btnok")) {
            HashMap<String, String> groupDataMap = this.getGroupNameMap();
            IDataModel dataModel = this.getModel();
            HashMap<String, Object> groupMap = new HashMap<>(10);

            String groupType = (String) this.getView().getFormShowParameter().getCustomParam("groupType");
            groupMap.put("grouptype", groupType);
            groupMap.put("groupname", dataModel.getValue("groupname"));
            String groupNumber = dataModel.getValue("groupnumber").toString().toLowerCase();
            groupMap.put("groupnumber", groupNumber);

            String groupLongNumber = groupDataMap.get(GROUPP_LONGNUMBER);
            String longNumber;
            Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
            // 如果当前单据为新增状态，则id和长编码改为新增分组的
            if (groupDataMap.get(STATUS).equals("ADDNEW")) {
                // A new group takes its id from the "fah_ext_model_fldgrp" sequence on the "ai"
                // route. The caller's id becomes the parent id, and seq is the caller's seq plus
                // one.
                SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
                Long[] sequences = sReader.getSequences(new Long[1], "fah_ext_model_fldgrp", 1);
                groupMap.put("id", sequences[0]);
                // 父级ID
                groupMap.put("parentid", id);
                // The new group hangs below the current node. For example, long number "m|g1" with
                // code "g2" gives "m|g1|g2".
                longNumber = groupLongNumber + '|' + groupNumber;
                groupMap.put("seq", (int) this.getView().getFormShowParameter().getCustomParam("seq") + 1);
            } else {
                // When editing, the new code is appended to the parent long number of the stored
                // long number, so the group keeps its place and only its own segment changes.
                String parentLongNumber = DataModelUtils.getParentLongNumber(groupLongNumber);
                longNumber = parentLongNumber + '|' + groupNumber;
            }
            // 编码的长编码
            groupMap.put("longnumber", longNumber);
            groupMap.put("groupLongNumber", groupLongNumber);
            groupMap.put("status", groupDataMap.get(STATUS));


            this.getView().returnDataToParent(SerializationUtils.toJsonString(groupMap));
            this.getView().close();
        }
    }
}
