/*
 * Edits the list of organizations that apply to one group. On creation it fills the entry grid
 * from a Base64 list passed in as orgList, or, when none is passed, from the stored org records
 * queried by groupId. The add_row toolbar item opens a modal multi-select organization list, and
 * its close callback appends only organizations not yet in the grid. Clicking btnok turns every
 * grid row back into MappingValueTypeOrg objects and returns them to the parent as one Base64
 * string before closing. Loading, appending and returning all share the grid fields number, name,
 * orgid, iscustom and description.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.utils.StringUtils;

public class FahBizDimOrgSetEdit extends AbstractFormPlugin implements ClickListener, RowClickEventListener {

	/**
	 * 组织类型
	 */
	private static String ORGTYPE = "10";

	private static String ENTRYENTITY = "entryentity";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "advcontoolbarap" });
		this.addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 辅助项组分组名称
		getModel().setValue("groupname", getView().getFormShowParameter().getCustomParam("groupName"));
		// A non-empty orgList from the caller takes precedence, so the database is queried only
		// when the caller passes nothing.
		String orgCache = (String) getView().getFormShowParameter().getCustomParam("orgList");
		List<MappingValueTypeOrg> orglist = null;
		if (StringUtils.isNotEmpty(orgCache)) {
			orglist = (List<MappingValueTypeOrg>) SerializationUtils.deSerializeFromBase64(orgCache);
		} else {
			MappingValueDao dao = new MappingValueDaoImpl();
			orglist = dao.queryOrgRecordsByTypeId(getTypeId());
		}
		// 设置标签文案
		Label lblTip = this.getControl("labelap");
		lblTip.setText(ResManager.loadKDString("一个业务维度组合下，适用组织不允许在不同分组中重复。", "FahBizDimOrgSetEdit_01",
				"fi-ai-formplugin"));
		// 设置行值
		setValueByOrgList(orglist);
		// 从事件过来的打开就不能修改了
		boolean isFromEventRule = (null != getView().getFormShowParameter().getCustomParam("isFromEventRule"));
		// Any non-null isFromEventRule value, even false, counts as opened from an event rule and
		// locks the grid and its add and delete buttons.
		if (isFromEventRule) {
			getView().setEnable(false, ENTRYENTITY, "add_row", "delete_row");
		}
	}

	/**
	 * orglist转数据列表
	 */
	private void setValueByOrgList(List<MappingValueTypeOrg> orglist) {
		// A null or empty list leaves the grid with no rows.
		if (null == orglist || orglist.isEmpty()) {
			return;
		}
		// 批量创建行
		getModel().batchCreateNewEntryRow(ENTRYENTITY, orglist.size());
		// Rows are created in one batch first, so index k matches the k-th list element; for
		// example, three orgs fill rows 0, 1 and 2.
		int index = 0;
		for (MappingValueTypeOrg org : orglist) {
			// 赋值
			getModel().setValue("number", org.getNumber(), index);
			getModel().setValue("name", org.getName(), index);
			getModel().setValue("orgid", org.getId(), index);
			getModel().setValue("iscustom", org.isCustom(), index);
			getModel().setValue("description", org.getDescription(), index);
			index++;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Only add_row is handled; every other item key, including delete_row, does nothing here.
		switch (key) {
		case "add_row":
			showOrgTreeForm();
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// 点击操作
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			// 获取数据
			DynamicObjectCollection rows = getModel().getEntryEntity(ENTRYENTITY);
			// 返回值
			List<MappingValueTypeOrg> result = new ArrayList<>(rows.size());
			// 数据转实体类
			for (DynamicObject row : rows) {
				// Each grid row becomes one org in grid order, and the full list is returned, not
				// only newly added rows.
				MappingValueTypeOrg org = new MappingValueTypeOrg(row.getLong("orgid"), row.getString("number"),
						row.getString("name"), row.getString("description"), row.getString("orgtype"),
						row.getBoolean("iscustom"));
				result.add(org);
			}
			// Uses the same Base64 list form that afterCreateNewData accepts for orgList.
			getView().returnDataToParent(SerializationUtils.serializeToBase64(result));
			getView().close();
		}
	}

	/**
	 * 弹出组织F7表单供选择
	 */
	private void showOrgTreeForm() {
		ListShowParameter para = new ListShowParameter();
		para.setHasRight(true);
		para.setLookUp(true);
		para.setBillFormId("bos_org");// 表单ID
		para.setShowTitle(false);
		para.setFormId("bos_orgtreelistf7");
		final StyleCss css = new StyleCss();
		css.setWidth("960");
		css.setHeight("580");
		para.getOpenStyle().setInlineStyleCss(css);
		para.getOpenStyle().setShowType(ShowType.Modal);
		// Org ids already in the grid are preselected in the picker.
		para.setSelectedRows(getEntryOrgIDs().toArray(new Long[0]));
		para.setMultiSelect(true);
		// The action id orgrangeSelected routes the picker's result to closedCallBack.
		para.setCloseCallBack(new CloseCallBack(this, "orgrangeSelected"));
		getView().showForm(para);
	}

	/**
	 * 获取分录中已录入的适用组织id
	 */
	private Set<Long> getEntryOrgIDs() {
		// The set keeps each id once even if two rows hold the same org.
		Set<Long> result = new HashSet<>();
		// 获取数据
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
		if ("orgrangeSelected".equals(actionId)) {// 适用组织弹框
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
			// A null or empty selection leaves the grid unchanged.
			if (null == returnData || returnData.isEmpty()) {
				return;
			}
			// 获取已有的ID
			Set<Long> selectedIds = getSelectedIds();
			// 获取新的ID
			Set<Long> ids = returnData.stream().map(o -> (Long) o.getPrimaryKeyValue())
					.collect(Collectors.toSet());
			// Example: the grid holds 1 and 2 and the picker returns 2, 3 and 4, so ids becomes
			// {3, 4} and two rows are appended, in the picker's return order.
			ids.removeAll(selectedIds);// 这里需要过滤一下，相同的就不添加
			if (!ids.isEmpty()) {
				for (ListSelectedRow row : returnData) {
					if (ids.contains((Long) row.getPrimaryKeyValue())) {
						// 新建行
						int i = getModel().createNewEntryRow(ENTRYENTITY);
						// 赋值
						getModel().setValue("number", row.getNumber(), i);
						getModel().setValue("name", row.getName(), i);
						getModel().setValue("orgid", row.getPrimaryKeyValue(), i);
						// Picked orgs are marked non-custom, and their description is not set
						// here.
						getModel().setValue("iscustom", Boolean.FALSE, i);
						// 编码、名称不可修改；来源是“选择自定义”的弹框时，备注也不可修改
						setDisable(i, isSelectCustom());
					}
				}
			}
		}
	}

	/**
	 * 获取行上已选择组织中的ID值
	 */
	private Set<Long> getSelectedIds() {
		// 获取数据
		DynamicObjectCollection rows = getModel().getEntryEntity(ENTRYENTITY);
		return rows.stream().map(o -> o.getLong("orgid")).collect(Collectors.toSet());
	}

	/**
	 * Number and name of the row are always locked, and description is locked only when
	 * isRemarkDisabled is true.
	 */
	private void setDisable(int index, boolean isRemarkDisabled) {
		this.getView().setEnable(false, index, "number");
		this.getView().setEnable(false, index, "name");
		if (isRemarkDisabled)
			this.getView().setEnable(false, index, "description");
	}

	/**
	 * 获取辅助项组ID
	 */
	private Long getTypeId() {
		// Converts the groupId custom param to Long for the query in afterCreateNewData.
		return ObjectConverterFactory.getLong(getView().getFormShowParameter().getCustomParam("groupId"));
	}

	/**
	 * 是否是“选择自定义”的弹框
	 */
	private Boolean isSelectCustom() {
		// Only an exact mode of selectCustom gives TRUE; a missing or other mode gives FALSE.
		if ("selectCustom".equals(getView().getFormShowParameter().getCustomParam("mode"))) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

}
