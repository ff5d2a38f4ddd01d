/*
 * Drives a dialog for editing a grid of auxiliary dimension items, where each row holds a chosen
 * base data record plus a filter condition. On new data, rows are filled from a JSON custom
 * parameter. Clicking a row's record cell opens a list picker, and clicking its filter description
 * opens the "ai_condition" modal form. closedCallBack routes each picker's result back into the
 * current entry row by action id. OK turns the rows back into VchTplAgrss, validates them through
 * EntityFieldUtil, and returns the result JSON to the parent.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Objects;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.CreateFormList;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * 基础资料维度设置
 */
public class VchAsstSetEdit extends AbstractFormPlugin {
	public static final String FormId_VchAsstSet = "ai_asstset";
	/**
	 * Used as a prefix: afterCreateNewData appends the "index" custom param, so index 2 reads the
	 * param "asstJson2".
	 */
	public static final String CacheKey_VchAsstJson = "asstJson";
	/**
	 * Control and field keys of the entry grid; click and closedCallBack compare them to control
	 * keys and action ids ignoring case.
	 */
	private static String Key_VchAsstEntry = "vchasstentry";
	private static String Key_Asst = "asst";
	private static String Key_AsstId = "asstid";
	private static String Key_AsstNumber = "asstnumber";
	private static String Key_FFilterDescription = "ffilterdescription";
	private static String Key_FFilter = "ffilter";
	private static String Key_btnOK = "btnok";
	private static String Key_btnCancel = "btncancel";
	private static final String NON_FIELDS = "nonFields";

	@Override
	public void initialize() {
		super.initialize();

		// 添加事件
		addClickListeners(new String[] { Key_btnOK, Key_btnCancel, Key_FFilterDescription });
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 针对单据体基础资料字段绑定点击事件
		addClickListeners(new String[] { Key_Asst });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Puts the tree-building settings from the show parameter into the page cache, which
		// showConditionForm later passes to CacheBuildTree.setBuildByType.
		CacheBuildTree.setPageCacheByType(getView().getFormShowParameter(), this.getPageCache());

		// String concatenation stores a missing param as the text "null" rather than null.
		getPageCache().put("booktype", getView().getFormShowParameter().getCustomParam("booktype") + "");
		getPageCache().put("orgid", getView().getFormShowParameter().getCustomParam("orgid") + "");

		// 加载配置数据
		String index = getView().getFormShowParameter().getCustomParam("index") + "";
		// The index is concatenated too, so a missing index looks up the key "asstJsonnull".
		String str = (String) getView().getFormShowParameter().getCustomParam(CacheKey_VchAsstJson + index);// 字符串
		// Missing or empty JSON leaves the entry grid as created.
		if (!StringUtils.isEmpty(str)) {
			VchTplAgrss vchTplAgrss = (VchTplAgrss) SerializationUtils.fromJsonString(str, VchTplAgrss.class);
			setVchGroupSet(vchTplAgrss);
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control ctlSource = (Control) evt.getSource();
		if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {// 确定
			// Only rows with an asset id become items, see getVchGroupSet.
			VchTplAgrss vchTplAgrss = getVchGroupSet();
			// 校验辅助项
			String currentFormId = (String) getView().getFormShowParameter().getCustomParam("ai_button_key");
			String entitynumber = (String) getView().getFormShowParameter().getCustomParam("billEntityNumber");
			String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(getView());
			VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchTplAgrss, currentFormId, entitynumber,
					cacheValue);
			// On success the serialized VchReturnData is handed back and the dialog closes. On
			// failure the dialog stays open, and a tip shows only when a message is present.
			if (returnData.isStatus()) {
				getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
				getView().close();
			} else if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
				getView().showTipNotification(returnData.getMessage());
			}
		} else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {// 取消
			getView().close();
		} else if (Key_FFilterDescription.equalsIgnoreCase(ctlSource.getKey())) {
			// 触发过滤条件设置
			showConditionForm();
		} else if (Key_Asst.equalsIgnoreCase(ctlSource.getKey())) {
			// 触发基础资料选择界面
			showBaseDataList();
		}
	}

	/**
	 * 触发基础数据选择列表界面
	 */
	private void showBaseDataList() {
		// The "assttype" param is a bd_asstacttype primary key; if it is missing, loadSingle is
		// asked for the key "null".
		String assttypeid = getView().getFormShowParameter().getCustomParams().get("assttype") + "";

		DynamicObject assttype = BusinessDataServiceHelper.loadSingle(assttypeid, "bd_asstacttype");
		String valueType = assttype.getString("valuetype");// 1自定义核算维度,2引用已有核算维度分组

		FormShowParameter showParameter;
		// Any valuetype other than "1" or "2" returns without opening a picker.
		if ("1".equals(valueType)) {
			String srcEntityNumber = assttype.getString("valuesource.number");
			// Cached before the blank check; closedCallBack reads it to reload number and name
			// when the picked row carries no number.
			this.getPageCache().put("srcEntityNumber", srcEntityNumber);
			if (StringUtils.isBlank(srcEntityNumber)) {
				return;
			}
			showParameter = CreateFormList.createShowListForm(srcEntityNumber, this.getPageCache());
		} else if ("2".equals(valueType)) {
			showParameter = CreateFormList.createShowListForm("bos_assistantdata_detail", this.getPageCache());
			ListShowParameter listShowParameter = (ListShowParameter) showParameter;
			ListFilterParameter filterParam = new ListFilterParameter();
			// Limits the assistant data list to the group referenced by the asset type and titles
			// the list with that group's name.
			filterParam.setFilter(new QFilter("group", "=", assttype.getLong("assistanttype.id")));
			listShowParameter.setListFilterParameter(filterParam);
			listShowParameter.setCaption(assttype.getString("assistanttype.name"));
		} else {
			return;
		}
		// The action id Key_Asst routes the picker's result back to closedCallBack.
		CloseCallBack closeCallBack = new CloseCallBack(this, Key_Asst);
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String actionId = closedCallBackEvent.getActionId();
		if (Key_FFilterDescription.equalsIgnoreCase(actionId)) {
			/**
			 *  接收过滤条件结果
			 */
			if (closedCallBackEvent.getReturnData() == null) {
				// 选择取消
				return;
			}
			// The condition form returns VchReturnData as JSON, and its data string is the filter
			// expression JSON passed on to receiveFilter.
			String returnStr = (String) closedCallBackEvent.getReturnData();
			VchReturnData vchReturnData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
			receiveFilter(vchReturnData.getDataStr());
		} else if (Key_Asst.equalsIgnoreCase(actionId)) {
			/**
			 *  接收基础数据选择结果
			 */
			if (closedCallBackEvent.getReturnData() == null) {
				// 选择取消
				return;
			}
			// Only the first selected row is used; the values go into whichever entry row is
			// current.
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (rows == null || rows.size() == 0) {
				// 选择没有数据
				return;
			}

			int subindex = getModel().getEntryCurrentRowIndex(Key_VchAsstEntry);
			getModel().setValue(Key_AsstId, rows.get(0).getPrimaryKeyValue().toString(), subindex);
			getModel().setValue(Key_AsstNumber, rows.get(0).getNumber(), subindex);
			getModel().setValue(Key_Asst, rows.get(0).getName(), subindex);

			if (StringUtils.isEmpty(rows.get(0).getNumber())) {
				// 未返回编码时，按主键从源实体加载编码和名称
				String srcEntityNumber = this.getPageCache().get("srcEntityNumber");
				if (StringUtils.isNotEmpty(srcEntityNumber)) {
					// Only the valuetype "1" branch caches a source entity; if none is cached, the
					// list row's empty number and its name stay as written.
					DynamicObject one = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue().toString(), srcEntityNumber);
					if (one != null) {
						getModel().setValue(Key_AsstNumber, one.getString("number"), subindex);
						getModel().setValue(Key_Asst, one.getString("name"), subindex);
					}
				}
			}
		}
	}

	/**
	 * 凭证模板维度辅助项，加载到分录
	 */
	private void setVchGroupSet(VchTplAgrss vchTplAgrss) {
		// Grows the grid to at least the item count without removing rows; for example, 1 existing
		// row and 3 items creates 2 rows, and surplus rows keep their values.
		int rowCount = getModel().getEntryRowCount(Key_VchAsstEntry);
		if (rowCount < vchTplAgrss.getItems().size()) {
			getModel().batchCreateNewEntryRow(Key_VchAsstEntry, vchTplAgrss.getItems().size() - rowCount);
		}
		// Resolved once, outside the loop, for the formula translation below.
		MainEntityType mainEntityType = getMainEntityType();
		for (int i = 0; i < vchTplAgrss.getItems().size(); i++) {
			VchTplAgrs vchTplAgrs = vchTplAgrss.getItems().get(i);
			// Every item must carry a filter set, since its description is read without a null
			// check.
			VchTplExpression filterObj = vchTplAgrs.getFilterSet();
			getModel().setValue(Key_Asst, vchTplAgrs.getAsstName(), i);
			getModel().setValue(Key_AsstId, vchTplAgrs.getAsstid(), i);
			getModel().setValue(Key_AsstNumber, vchTplAgrs.getAsstNumber(), i);
			// The full expression is kept as JSON in a hidden field; getVchGroupSet and
			// showConditionForm read it back from there.
			getModel().setValue(Key_FFilter, SerializationUtils.toJsonString(filterObj), i);
			// The supplier lets BuildTree translate the formula against the bill's entity type
			// only when it needs to. A blank result falls back to the stored translated
			// expression.
			String dsp = BuildTree.multiLangDesc(filterObj.getDescription().toString(), filterObj.getExprTran(),
					(Supplier<String>) () -> BuildTree.tranVchTplFormula(filterObj, mainEntityType));
			if (StringUtils.isBlank(dsp)) {
				dsp = filterObj.getExprTran();
			}
			getModel().setValue(Key_FFilterDescription, dsp, i);
		}

	}

	/**
	 * 根据分录的资料过滤，获取VchTplAgrss对象
	 */
	private VchTplAgrss getVchGroupSet() {
		// Rebuilds items from the grid rows, in order.
		VchTplAgrss vchTplAgrss = new VchTplAgrss();
		int rowCount = getModel().getEntryRowCount(Key_VchAsstEntry);
		for (int row = 0; row < rowCount; row++) {
			VchTplAgrs vchTplAgrs = new VchTplAgrs();
			String filter = (String) getModel().getValue(Key_FFilter, row);
			// The filter is parsed before the id check, but it is dropped along with any row that
			// has no id.
			if (!StringUtils.isBlank(filter)) {
				VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(filter, VchTplExpression.class);
				vchTplAgrs.setFilterSet(filterObj);
			}
			String asstidStr = Objects.toString(getModel().getValue(Key_AsstId, row), "");
			// Rows without an asset id are skipped; for example, three rows with the middle id
			// empty yield two items.
			if (StringUtils.isEmpty(asstidStr))
				continue;
			vchTplAgrs.setAsstid(asstidStr);// 辅助项维度Id，及其名称

			// Concatenation turns an empty name or number cell into the text "null".
			String asstName = getModel().getValue(Key_Asst, row) + "";
			String asstNumber = getModel().getValue(Key_AsstNumber, row) + "";
			vchTplAgrs.setAsstName(asstName);
			vchTplAgrs.setAsstNumber(asstNumber);
			vchTplAgrss.getItems().add(vchTplAgrs);
		}
		return vchTplAgrss;

	}

	private void showConditionForm() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_condition");
		// 预设参数
		int row = getModel().getEntryCurrentRowIndex(Key_VchAsstEntry);
		// The current row's stored filter JSON preloads the condition form as "formula".
		String conditionJson = (String) getModel().getValue(Key_FFilter, row);
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber", getView().getFormShowParameter().getCustomParam("billEntityNumber"));
		showParameter.getCustomParams().put("treenodes", getView().getFormShowParameter().getCustomParam("treenodes"));
		showParameter.setCustomParam("ai_button_key", getView().getFormShowParameter().getCustomParam("ai_button_key"));
		showParameter.setCustomParam("ai_vchtemplatecachekey", getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));
		// Requires the "isevent" param, because unboxing a missing value throws; getMainEntityType
		// instead defaults it to false.
		boolean isEvent = (Boolean) getView().getFormShowParameter().getCustomParam("isevent");
		showParameter.getCustomParams().put("isevent", isEvent);
		FunctionTypes functionTypes;
		// The function type XML is built on first use and then reused from the page cache. isEvent
		// picks the "event" or the "type" set, and it does not change within a page.
		String funcsXML = this.getPageCache().get("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {
			functionTypes = DapFunctionTypes.get(isEvent ? "event" : "type");
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			this.getPageCache().put("functiontypes", funcsXML);
		}
		showParameter.getCustomParams().put("functiontypes", funcsXML);
		CacheBuildTree.setBuildByType(showParameter, this.getPageCache());
		// 接收返回数据
		showParameter.setCloseCallBack(new CloseCallBack(this, Key_FFilterDescription));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * 收取过滤条件数据，写入当前分录行
	 */
	private void receiveFilter(String filterJson) {
		// Writes to the current entry row, which is the row whose description was clicked when the
		// form opened.
		int row = getModel().getEntryCurrentRowIndex(Key_VchAsstEntry);
		// A blank result clears both the stored filter and its description.
		if (StringUtils.isBlank(filterJson)) {
			getModel().setValue(Key_FFilter, "", row);
			getModel().setValue(Key_FFilterDescription, "", row);
		} else {
			VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(filterJson, VchTplExpression.class);
			getModel().setValue(Key_FFilter, filterJson, row);
			// Unlike setVchGroupSet, no multi-language translation is applied here; a blank
			// description falls back to the translated expression.
			String dsp = filterObj.getDescription().toString();
			if (StringUtils.isBlank(dsp)) {
				dsp = filterObj.getExprTran();
			}
			getModel().setValue(Key_FFilterDescription, dsp, row);
		}

	}

	private MainEntityType getMainEntityType() {
		String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
		Boolean isEvent = (Boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
		// A missing "isevent" param is treated as false.
		MainEntityType mainEntityType = BuildTree.getMainEntityType(sourceBill, isEvent != null ? isEvent : false);
		return mainEntityType;
	}
}
