/*
 * A form plugin that keeps a grid of organizations for a mapping-value type and returns them to
 * the parent form as a Base64-serialized list of MappingValueTypeOrg when OK is clicked.
 * afterCreateNewData loads the rows either from the Base64 "orgcache" parameter or through a DAO
 * query by "typeid", then fills the grid. setDuplicateMessage gives each row a "repeat" status and
 * colour from the "checkstatus", "dupcheck" and "dispatchDupcheck" parameters. The "add_row"
 * button opens a modal organization tree picker, and closedCallBack appends only the organizations
 * not already in the grid. In "selectCustom" mode the list is narrowed to the ids in "permorg",
 * the add, delete and repeat controls are hidden, and only the selected rows are returned.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 适用组织维护
 *
 */

public class FahValMapOrgEdit extends AbstractFormPlugin implements ClickListener, RowClickEventListener {
    /**
     * 组织选择界面使用的组织职能
     */
    private static String ORGTYPE = "10";

    /**
     * Key of the entry grid, used for both the model's entry collection and the view's grid
     * control.
     */
    private static String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations itemClick and click below are never called for the toolbar
        // and the OK button.
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When present, this parameter is a Base64-serialized List<MappingValueTypeOrg> that is
        // used as it is, with no database query.
        String orgcache = (String) getView().getFormShowParameter().getCustomParam("orgcache");
        List<MappingValueTypeOrg> orglist;
        // 有缓存的组织时直接使用，否则按类型查询
        if(StringUtils.isNotEmpty(orgcache)){
            orglist = SerializationUtils.deSerializeFromBase64(orgcache);
        } else {
            MappingValueDao dao = new MappingValueDaoImpl();
            orglist = dao.queryOrgRecordsByTypeId(getTypeId());
        }
        if (isSelectCustom()) {
            getView().setFormTitle(new LocaleString(ResManager.loadKDString("个性化组织设置",
                    "FahValMapOrgEdit_0", "fi-ai-formplugin")));
            getView().setVisible(false, "repeat","add_row","delete_row");
            // 选择组织、个性化组织
            Set<Long> orgs = SerializationUtils.deSerializeFromBase64((String)getView().getFormShowParameter().getCustomParam("permorg"));
            List<MappingValueTypeOrg> orgList2 = new LinkedList<>();
            // 筛选主映射有的组织
            for (MappingValueTypeOrg org : orglist) {
                if (orgs.contains(org.getId())) {
                    orgList2.add(org);
                }
            }
            orglist = orgList2;
            Label lblTip = getControl("labelap");
            lblTip.setText(ResManager.loadKDString("个性化组织数据范围为以下条件的交集：1、在【适用组织】里维护的组织。2、操作人有权限的组织。",
                    "FahValMapOrgEdit_3", "fi-ai-formplugin"));
        } else {
            Label lblTip = getControl("labelap");
            Object sourcePage = getView().getFormShowParameter().getCustomParam("sourcePage");
            if ("fah_evt_dispatch_scheme".equals(sourcePage)) {
                lblTip.setText(ResManager.loadKDString("一个单据类型下适用组织不能重复。",
                        "FahValMapOrgEdit_5", "fi-ai-formplugin"));
            } else {
                String grouptype = (String) getView().getFormShowParameter().getCustomParam("grouptype");
                // Only the "accounting_purposes" group type, compared after trimming, gets the
                // no-duplicates-per-group tip; any other value clears the label.
                if ("accounting_purposes".equals(grouptype.trim())) {
                    lblTip.setText(ResManager.loadKDString("一个分组下适用组织不能重复。",
                            "FahValMapOrgEdit_4", "fi-ai-formplugin"));
                } else {
                    lblTip.setText("");
                }
            }
        }
        setValueByOrgList(orglist);
    }

    /**
     * Creates every row in one batch first and then fills row i from element i, so grid order
     * matches list order. An empty list returns at once and leaves the grid empty.
     */
    private void setValueByOrgList(List<MappingValueTypeOrg> orglist) {
        if (orglist.isEmpty()) {
            return;
        }
        getModel().batchCreateNewEntryRow(ENTRYENTITY, orglist.size());
        int index = 0;
        for (MappingValueTypeOrg org : orglist) {
            getModel().setValue("number", org.getNumber(), index);
            getModel().setValue("name", org.getName(), index);
            getModel().setValue("orgid", org.getId(), index);
            getModel().setValue("iscustom", org.isCustom(), index);
            getModel().setValue("description", org.getDescription(), index);
            // 重复校验信息
            setDuplicateMessage((Long)org.getId(), index);

            // 禁用编号、名称；个性化模式或创建组织行同时禁用描述
            setDisable(index, isSelectCustom() ? true : ((Long)org.getId()).longValue() == getCreateOrg().longValue());
            index++;
        }
    }

    /**
     * Sets the row's "repeat" value to "1" (green) or "0" (red). A checkstatus of "0" marks
     * success and skips both checks. Otherwise dupcheck is applied, and if dispatchDupcheck is
     * also present its result overwrites it. With neither parameter present, "repeat" is left
     * unset.
     */
    private void setDuplicateMessage(Long orgId, int i) {
        String checkstatus = (String)getView().getFormShowParameter().getCustomParam("checkstatus");
        if ("0".equals(checkstatus)) {
            getModel().setValue("repeat", "1", i);
            setCellStyle(i, "1");
            return;
        }
        String dupcheck = (String)getView().getFormShowParameter().getCustomParam("dupcheck");
        if (StringUtils.isNotEmpty(dupcheck)) {
            // Maps an org id to a list of integer sets. The org counts as a duplicate only when at
            // least one set is non-empty: [[],[]] gives "1", and [[],[5]] gives "0". An empty map
            // leaves the row untouched.
            Map<Long, List<Set<Integer>>> dupMap = SerializationUtils.deSerializeFromBase64(dupcheck);
            if (!dupMap.isEmpty()) {
                // 获取组织行校验结果
                List<Set<Integer>> list = dupMap.get(orgId);
                if (list == null || list.isEmpty() || isChildAllEmpty(list)) {
                    // 适用组织无校验结果，校验状态置为成功
                    getModel().setValue("repeat", "1", i);
                    setCellStyle(i, "1");
                } else {
                    // 存在校验结果，重复状态置为失败
                    getModel().setValue("repeat", "0", i);
                    setCellStyle(i, "0");
                }
            }
        }
        String dispatchDupcheck = (String)getView().getFormShowParameter().getCustomParam("dispatchDupcheck");
        if (StringUtils.isNotEmpty(dispatchDupcheck)) {
            Map<String, Map<String, List<Set<Integer>>>> dispatchDupMap = SerializationUtils
                .deSerializeFromBase64(dispatchDupcheck);
            // 取出键中“$”前的orgid
            Set<Long> orgIdSet = dispatchDupMap.keySet().stream().map(o -> ObjectConverterFactory.getLong(o.split("\\$")[0])).collect(Collectors.toSet());
            // 只要orgIdSet集合中存在orgId，就表示重复了
            if (orgIdSet.contains(orgId)) {
                getModel().setValue("repeat", "0", i);
                setCellStyle(i, "0");
            } else {
                getModel().setValue("repeat", "1", i);
                setCellStyle(i, "1");
            }
        }
    }

    /**
     * Returns true when every set is empty, and also for an empty list.
     */
    private boolean isChildAllEmpty(List<Set<Integer>> serialNumsList) {
        boolean flag = true;
        for (Set<Integer> integers: serialNumsList) {
            if (!integers.isEmpty()) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Each call sends one style for one cell of the "repeat" column: red for "0" and green for any
     * other status.
     */
    private void setCellStyle(int rownum, String status){
        // repeat字段标红或标绿
        EntryGrid grid = (EntryGrid)getView().getControl(ENTRYENTITY);
        CellStyle item = new CellStyle();
        item.setFieldKey("repeat");
        item.setRow(rownum);
        item.setForeColor("0".equals(status) ? "red" : "green");
        List<CellStyle> cellStyles = new ArrayList<>();
        cellStyles.add(item);
        grid.setCellStyle(cellStyles);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only "add_row" is handled; every other toolbar item falls through to the default no-op.
        switch (key) {
            case "add_row":
                showOrgTreeForm();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        // Checks every selected row before deletion. The first row flagged iscustom cancels the
        // whole operation, so none of the selected rows are removed, and the tip names that row as
        // name(number).
        if (key.equals("deleteentry")) {
            DynamicObjectCollection rows;
            EntryGrid control = (EntryGrid) getView().getControl(ENTRYENTITY);
            // Selected indexes are positions in the entry collection, so they index directly into
            // rows.
            int[] selectedData = control.getSelectRows();
            rows = getModel().getEntryEntity(ENTRYENTITY);
            for(int index : selectedData){
                DynamicObject row = rows.get(index);
                // 是否自定义的为true时不允许执行删除操作
                if (row.getBoolean("iscustom")) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("“%s”组织已存在个性化设置，请删除个性化数据再尝试删除。",
                            "FahValMapOrgEdit_2", "fi-ai-formplugin"),
                            row.getString("name") + '(' + row.getString("number") + ')'));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                DynamicObjectCollection rows;

                rows = getModel().getEntryEntity(ENTRYENTITY);
                // In selectCustom mode only the highlighted rows are returned, so an empty
                // selection returns an empty list. Otherwise every grid row is returned. Both
                // branches rebuild MappingValueTypeOrg objects from the row fields and serialize
                // them to Base64 for the parent.
                if (isSelectCustom()) {
                    // 选择个性化时
                    EntryGrid entryGrid = (EntryGrid)getView().getControl(ENTRYENTITY);
                    int[] selectRows = entryGrid.getSelectRows();
                    List<MappingValueTypeOrg> result = new ArrayList<>(selectRows.length);
                    for (int selectRow : selectRows) {
                        DynamicObject row = rows.get(selectRow);
                        MappingValueTypeOrg org =
                                new MappingValueTypeOrg(row.getLong("orgid"), row.getString("number"), row.getString("name"),
                                        row.getString("description"), row.getString("orgtype"), row.getBoolean("iscustom"));
                        result.add(org);
                    }
                    getView().returnDataToParent(SerializationUtils.serializeToBase64(result));
                } else {
                    // 非选择个性化、主映射时
                    List<MappingValueTypeOrg> result = new ArrayList<>(rows.size());
                    for (DynamicObject row : rows) {
                        MappingValueTypeOrg org =
                                new MappingValueTypeOrg(row.getLong("orgid"), row.getString("number"), row.getString("name"),
                                        row.getString("description"), row.getString("orgtype"), row.getBoolean("iscustom"));
                        result.add(org);
                    }
                    getView().returnDataToParent(SerializationUtils.serializeToBase64(result));
                }
                // Closing follows returnDataToParent so that the parent receives the data in its
                // close callback.
                getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 添加适用组织
     */
    private void showOrgTreeForm() {
        // Opens a modal, multi-select lookup list on "bos_org" in tree form, 960 by 580, passes
        // ORGTYPE as "orgFuncId", and pre-selects the ids already in the grid. The choice comes
        // back to closedCallBack under the action id "orgrangeSelected".
        ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);
        para.setLookUp(true);
        para.setBillFormId("bos_org");
        para.setCustomParam("orgFuncId", ORGTYPE);
        para.setShowTitle(false);
        // 只显示树形表单的时候要使用这句话
        para.setFormId("bos_orgtreelistf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        // 使用对话框样式
        para.getOpenStyle().setShowType(ShowType.Modal);
        //预制已选中的组织
        Set<Long> ids = getEntryOrgIDs();
        para.setSelectedRows(ids.toArray(new Long[0]));
        para.setMultiSelect(true);
        // 选择完成后回调处理选中的组织
        para.setCloseCallBack(new CloseCallBack(this, "orgrangeSelected"));
        getView().showForm(para);
    }

    /**
     *
     * @return 界面选择的组织ID，Long类型
     */
    private Set<Long> getEntryOrgIDs() {
        // A HashSet, so duplicate org ids in the grid collapse into one entry.
        Set<Long> result = new HashSet<>();
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject row : rows) {
            result.add(row.getLong("orgid"));
        }
        return result;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("orgrangeSelected".equals(actionId)) {
            // 选择适用组织返回时
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)evt.getReturnData();
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            Set<Long> selectedIds = getSelectedIds();
            Set<Long> ids = returnData.stream()
                .map(o -> (Long)o.getPrimaryKeyValue()).collect(Collectors.toSet());
            // Removes ids already in the grid so that re-picking does not duplicate rows. For
            // example, a grid with 1 and 2 and a pick of 2 and 3 adds only 3.
            ids.removeAll(selectedIds);
            if (!ids.isEmpty()) {
                // Iterates the returned rows rather than the id set so that new rows follow picker
                // order and can take their number and name.
                for (ListSelectedRow row : returnData) {
                    if (ids.contains((Long)row.getPrimaryKeyValue())) {
                        int i = getModel().createNewEntryRow(ENTRYENTITY);
                        getModel().setValue("number", row.getNumber(), i);
                        getModel().setValue("name", row.getName(), i);
                        getModel().setValue("orgid", row.getPrimaryKeyValue(), i);
                        // New rows are not custom, so they can be deleted, and they get no repeat
                        // status.
                        getModel().setValue("iscustom", Boolean.FALSE , i);
                        setDisable(i, isSelectCustom());
                    }
                }
            }
        }
    }

    private Set<Long> getSelectedIds() {
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRYENTITY);
        return rows.stream().map(o -> o.getLong("orgid")).collect(Collectors.toSet());
    }

    /**
     * Locks the number and name cells of the row, and also the description cell when the flag is
     * true.
     */
    private void setDisable(int index, boolean isRemarkDisabled){
        getView().setEnable(false, index, "number");
        getView().setEnable(false, index, "name");
        if (isRemarkDisabled) {
            getView().setEnable(false, index, "description");
        }
    }

    /**
     * 获取主界面的创建组织
     * @return orgId
     */
    private Long getCreateOrg() {
        // Reads "createorg" as passed by the opening form and converts it with
        // ObjectConverterFactory.getLong, so both string and numeric values are accepted.
        return ObjectConverterFactory.getLong(getView().getFormShowParameter().getCustomParam("createorg"));
    }

    /**
     * 获取类型ID，参数为typeid
     * @return typeid
     */
    private Long getTypeId() {
        return ObjectConverterFactory.getLong(getView().getFormShowParameter().getCustomParam("typeid"));
    }

    /**
     * 当打开此界面的模式是selectCustom，表明当前有个性化选项
     * @return 当打开此界面的模式是selectCustom返回true；其他情况返回false
     */
    private Boolean isSelectCustom() {
        // A mode other than "selectCustom", including a missing one, means the normal maintenance
        // mode.
        if ("selectCustom".equals(getView().getFormShowParameter().getCustomParam("mode"))) {
            return true;
        } else {
            return false;
        }
    }
}
