/*
 * Form plugin for a dialog that edits a list of debit/credit rows, each of which can carry an
 * optional filter expression. When the data is created, the JSON passed in the "vchdcset" custom
 * parameter is deserialized and written into the "vchgrpentry" rows. OK reads the rows back,
 * validates them with EntityFieldUtil, and either returns the result as JSON to the parent or
 * shows its message. Clicking a row's filter description opens a modal condition form, and its
 * close callback writes the returned filter into the current row. Each row keeps two fields in
 * step: the filter JSON and its display text.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.function.Supplier;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplDcs;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.enums.DebitCreditEnum;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * 添加或编辑凭证借贷
 *
 */
public class VchDcSetEdit extends AbstractFormPlugin {

	/**
	 * Form id of this dialog, public so callers can open it.
	 */
	public static final String FormId_VchDcSet = "ai_dcset";// 本表单标识
	/**
	 * Custom-parameter key the caller uses to pass the existing rows as serialized VchTplDcs JSON.
	 */
	public static final String CacheKey_VchDcJson = "vchdcset";// 缓存json数据

	private static String Key_VchGrpEntry = "vchgrpentry";
	private static String Key_Dc = "dc";
	private static String Key_FFilterDescription = "ffilterdescription";
	private static String Key_FFilter = "ffilter";
	private static String Key_btnOK = "btnok";
	private static String Key_btnCancel = "btncancel";
	private static final String NON_FIELDS = "nonFields";

	@Override
	public void initialize() {
		super.initialize();
		// The filter description field is listened to as well, so clicking it opens the condition
		// editor.
		this.addClickListeners(new String[] { Key_btnOK, Key_btnCancel, Key_FFilterDescription });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Runs before any rows are filled; showConditionForm later hands this same page cache to
		// CacheBuildTree.setBuild.
		CacheBuildTree.setPageCache(this.getView().getFormShowParameter(), this.getPageCache());
		String vchDcJson = (String) this.getView().getFormShowParameter().getCustomParam(CacheKey_VchDcJson);
		// A missing or blank parameter leaves the entry exactly as the model created it.
		if (!StringUtils.isBlank(vchDcJson)) {
			VchTplDcs vchTempGrps = SerializationUtils.fromJsonString(vchDcJson, VchTplDcs.class);
			setVchGroupSet(vchTempGrps);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control ctlSource = (Control) evt.getSource();
		if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
			VchTplDcs vchTempGrps = getVchGroupSet();
			String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
			String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
			String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
			// If the status is true, the whole result is returned as JSON and the dialog closes.
			// If the status is false with an empty message, nothing is shown and the dialog stays
			// open.
			VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchTempGrps, currentFormId, entitynumber, cacheValue);
			if (returnData.isStatus()) {
				this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
				this.getView().close();
			} else if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
				// 处理有相同明细科目
				this.getView().showTipNotification(returnData.getMessage());
			}
		} else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
			this.getView().close();
		} else if (Key_FFilterDescription.equalsIgnoreCase(ctlSource.getKey())) {
			showConditionForm();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// This matches the action id registered in showConditionForm. Null return data, meaning
		// the form closed without a result, leaves the row untouched.
		if (Key_FFilterDescription.equalsIgnoreCase(actionId)) {
			if (closedCallBackEvent.getReturnData() != null) {
				String returnStr = (String) closedCallBackEvent.getReturnData();
				VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
				this.receiveFilter(retData.getDataStr());
			}
		}
	}

	/**
	 * 设置凭证分录模板（获取自定义属性值）（规则（javabean）setVchTempGrps映射到界面上（按钮事件还是作为明细分录））
	 */
	private void setVchGroupSet(VchTplDcs vchTempGrps) {
		// 行数不够时，自动新增行
		int rowCount = getModel().getEntryRowCount(Key_VchGrpEntry);
		// Rows are only added, never removed. With 1 row and 3 items, 2 rows are created. With 5
		// rows and 3 items, rows 3 and 4 keep whatever they held.
		if (rowCount < vchTempGrps.getItems().size()) {
			getModel().batchCreateNewEntryRow(Key_VchGrpEntry, vchTempGrps.getItems().size() - rowCount);
		}

		// 分录过滤条件取值
		MainEntityType mainEntityType = this.getMainEntityType();

		// Item i is written to row i.
		for (int i = 0; i < vchTempGrps.getItems().size(); i++) {
			VchTplDc vchTempGrp = vchTempGrps.getItems().get(i);
			// 分录过滤条件值
			VchTplExpression filterObj = vchTempGrp.getFilterSet();

			getModel().setValue(Key_Dc, vchTempGrp.getDc(), i);
			// Both filter fields are cleared so the row shows no leftover filter.
			if (filterObj == null) {
				getModel().setValue(Key_FFilter, "", i);
				getModel().setValue(Key_FFilterDescription, "", i);
				continue;
			}
			getModel().setValue(Key_FFilter, SerializationUtils.toJsonString(filterObj), i);

			// A filter set that is present needs a description, because it is dereferenced
			// here. The formula translation is passed as a supplier, so it runs only when
			// multiLangDesc asks for it.
			String dsp = BuildTree.multiLangDesc(filterObj.getDescription().toString(), filterObj.getExprTran(),
					(Supplier<String>) () -> BuildTree.tranVchTplFormula(filterObj, mainEntityType));
			// A blank description falls back to the raw expression translation.
			if (StringUtils.isBlank(dsp)) {
				dsp = filterObj.getExprTran();
			}
			getModel().setValue(Key_FFilterDescription, dsp, i);
		}
	}

	/**
	 * 凭证分录模板（获取自定义属性值）（规则返回前端页面值）
	 */
	private VchTplDcs getVchGroupSet() {
		// One item is produced per row, including rows with neither a direction nor a filter.
		VchTplDcs vchTempGrps = new VchTplDcs();
		int rowCount = getModel().getEntryRowCount(Key_VchGrpEntry);

		for (int row = 0; row < rowCount; row++) {
			VchTplDc vchTempGrp = new VchTplDc();

			// 过滤条件
			String filter = (String) getModel().getValue(Key_FFilter, row);
			// With a blank filter, the item's filter set stays unset.
			if (!StringUtils.isBlank(filter)) {
				VchTplExpression filterObj = SerializationUtils.fromJsonString(filter, VchTplExpression.class);
				vchTempGrp.setFilterSet(filterObj);
			}

			// 借贷方向
			String dc = (String) getModel().getValue(Key_Dc, row);
			// An empty direction leaves both dc and dcName unset. Otherwise the name is looked up
			// from DebitCreditEnum.
			if (StringUtils.isNotEmpty(dc)) {
				vchTempGrp.setDc(dc);
				vchTempGrp.setDcName(DebitCreditEnum.parseByValue(dc).getDescription());
			}

			// 添加到集合
			vchTempGrps.getItems().add(vchTempGrp);
		}
		return vchTempGrps;
	}

	/**
	 * 弹出条件设置界面
	 */
	private void showConditionForm() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_condition");

		// The filter of the focused row is sent. receiveFilter reads the current row index again
		// when the modal form returns.
		int row = getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);
		String conditionJson = (String) getModel().getValue(Key_FFilter, row);
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber",
				getView().getFormShowParameter().getCustomParam("billEntityNumber"));
		showParameter.getCustomParams().put("treenodes",
				getView().getFormShowParameter().getCustomParam("treenodes"));

		showParameter.setCustomParam("ai_vchtemplatecachekey",
				EntityFieldUtil.getCacheValueFromFormParameter(this.getView()));

		// Chooses between the "event" and "type" function sets below.
		boolean isEvent = (Boolean) getView().getFormShowParameter().getCustomParam("isevent");
		showParameter.getCustomParams().put("isevent", isEvent);

		// Tags the request with this dialog and field, so the condition form can tell who called
		// it.
		showParameter.setCustomParam("ai_button_key", "ai_dcset-fdcdesc");

		// The function-types XML is built once and then reused from the page cache on later
		// openings.
		String funcsXML = this.getPageCache().get("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {
			FunctionTypes functionTypes = DapFunctionTypes.get(isEvent ? "event" : "type");
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			this.getPageCache().put("functiontypes", funcsXML);
		}
		showParameter.getCustomParams().put("functiontypes", funcsXML);

		CacheBuildTree.setBuild(showParameter, this.getPageCache());
		// The action id is the filter description key, which closedCallBack checks.
		showParameter.setCloseCallBack(new CloseCallBack(this, Key_FFilterDescription));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);

	}

	/**
	 * 接收过滤公式
	 */
	private void receiveFilter(String filterJson) {

		int row = getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);
		// A blank result clears the row's filter and its description.
		if (StringUtils.isBlank(filterJson)) {
			getModel().setValue(Key_FFilter, "", row);
			getModel().setValue(Key_FFilterDescription, "", row);
		} else {
			VchTplExpression filterObj = SerializationUtils.fromJsonString(filterJson, VchTplExpression.class);

			getModel().setValue(Key_FFilter, filterJson, row);
			// Unlike setVchGroupSet, the description is taken as-is, with no formula translation.
			String dsp = filterObj.getDescription().toString();
			if (StringUtils.isBlank(dsp)) {
				dsp = filterObj.getExprTran();
			}
			getModel().setValue(Key_FFilterDescription, dsp, row);
		}
	}

	/**
	 * 获取实体类型，以便进行翻译完成
	 *
	 * @return 实体类型
	 */
	private MainEntityType getMainEntityType() {
		String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
		Boolean isEvent = (Boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
		// A missing "isevent" parameter is treated as false.
		return BuildTree.getMainEntityType(sourceBill, isEvent != null ? isEvent : false);
	}
}
