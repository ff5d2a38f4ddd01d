/*
 * Drives a dialog that maps rows of cash flow items to filter expressions. On creation it
 * deserializes a VchTplCashflow from the "vchcashflowset" custom parameter into the "entryentity"
 * rows and keeps the raw JSON in the page cache. It also limits the cash flow item picker by end
 * date. Clicking a row's filter description opens the "ai_condition" modal, whose result returns
 * through closedCallBack to receiveFilter for the current row. OK rebuilds a VchTplCashflow from
 * the rows, copies the supplementary data from the cached JSON, validates it and returns it to the
 * parent only when validation passes.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplCashflowConst;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.DateUtil;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * 现金流量映射设置界面
 */


public class VchCashflowSetEdit extends AbstractFormPlugin
{
	public final static String FormId_VchCashSet = "ai_cashflowconst";
	private static String Key_btnOK = "btnok";
	private static String Key_btnCancel = "btncancel";

	private static String Key_VchGrpEntry = "entryentity";

	private static String Key_FFilterDescription = "ffilterdescription";
	private static String Key_FFilter = "ffilter";
	private static String Key_CashFlow = "cashflow";
	/**
	 * Page cache key for the JSON received on open; click reads it back at OK so data this form
	 * does not edit can be carried into the result.
	 */
	private static String CASHFLOWCAHCE = "cashflowcache";
	
	/**
	 * Property of the cash flow item base data that is compared with DateUtil.getEndDate() to
	 * filter the picker.
	 */
	private final static String PROPERTY_END_DATE = "enddate";
	
	@Override
	public void afterCreateNewData(EventObject e)
	{
		super.afterCreateNewData(e);
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String strObj = (String) customParams.get("vchcashflowset");
		// A missing or blank parameter leaves the grid as created and the cache key unset, so OK
		// then adds no supplementary data.
		if (StringUtils.isNotBlank(strObj))
		{
			VchTplCashflow cashflow = (VchTplCashflow) SerializationUtils.fromJsonString(strObj, VchTplCashflow.class);
			setVchCashflow(cashflow);
			this.getPageCache().put(CASHFLOWCAHCE,  strObj);
		}
		
		// 现金流量项目过滤
		BasedataEdit cashFlowBD = (BasedataEdit)   this.getControl(Key_CashFlow);
		// Applied on every open, with or without incoming data: only items whose enddate equals
		// the value from DateUtil.getEndDate() are offered.
		QFilter endDateFilter = new QFilter(VchCashflowSetEdit.PROPERTY_END_DATE, "=", DateUtil.getEndDate());
		cashFlowBD.setQFilter(endDateFilter);
	}

	/**
	 * Writes each VchTplCashflowConst into the row with the same index. The entry only grows: with
	 * 1 existing row and 3 constants, 2 rows are added and rows 0 to 2 are filled, while surplus
	 * existing rows keep their values.
	 */
	private void setVchCashflow(VchTplCashflow cashflow)
	{
		int rowCount = this.getModel().getEntryRowCount(Key_VchGrpEntry);
		if (rowCount < cashflow.getVchFixData().size())
		{
			this.getModel().batchCreateNewEntryRow(Key_VchGrpEntry, cashflow.getVchFixData().size() - rowCount);
		}
		// Resolved once before the loop and reused by every row's formula translation.
		MainEntityType mainEntityType = this.getMainEntityType();
		for (int i = 0; i < cashflow.getVchFixData().size(); i++)
		{
			VchTplCashflowConst vchTplCashflowConst = cashflow.getVchFixData().get(i);
			VchTplExpression filterObj = vchTplCashflowConst.getFilterSet();

			this.getModel().setValue(Key_CashFlow, vchTplCashflowConst.getCashflowConstId(), i);
			this.getModel().setValue(Key_FFilter, SerializationUtils.toJsonString(filterObj), i);
			// BuildTree.multiLangDesc receives the stored description, the translated expression
			// and a lambda that translates the formula against the source entity type.
			String dsp=BuildTree.multiLangDesc(filterObj.getDescription().toString(),filterObj.getExprTran(),
					()-> BuildTree.tranVchTplFormula(filterObj, mainEntityType));
			// A blank chosen description falls back to the stored translated expression text.
			if (StringUtils.isBlank(dsp)){
				dsp = filterObj.getExprTran();
			}
			this.getModel().setValue(Key_FFilterDescription, dsp, i);
		}
	}

	@Override
	public void initialize()
	{
		super.initialize();
		// Registering the filter description cell here is what makes click see it, besides the two
		// buttons.
		this.addClickListeners(new String[] { Key_FFilterDescription, Key_btnOK, Key_btnCancel });
	}

	@Override
	public void click(EventObject evt)
	{
		super.click(evt);
		// The filter description key is compared case-sensitively, while the button keys use
		// equalsIgnoreCase.
		Control ctlSource = (Control) evt.getSource();
		if (Key_FFilterDescription.equals(ctlSource.getKey()))
		{
			showConditionForm();
		}
		else if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey()))
		{
			VchTplCashflow vchTplCashflow = this.getVchGroupSet();
			if (vchTplCashflow != null)
			{
				// 保留缓存中原有的补充资料现金流量
				if (StringUtils.isNotBlank(this.getPageCache().get(CASHFLOWCAHCE))){
					// Supplementary items and their description are not edited on this form, so
					// without this copy the returned object would carry none of them.
					String strObj = this.getPageCache().get(CASHFLOWCAHCE);
					VchTplCashflow cashflow = (VchTplCashflow) SerializationUtils.fromJsonString(strObj, VchTplCashflow.class);
					vchTplCashflow.setVchFixSuppcfData(cashflow.getVchFixSuppcfData());
					vchTplCashflow.setNewsuppcfitemdesc(cashflow.getNewsuppcfitemdesc());
				}
				
				// The button key, bill entity number and template cache value from the opener feed
				// validateDiffEntry. On success the whole VchReturnData is serialized to the
				// parent and the form closes. On failure with a message a tip is shown and the
				// dialog stays open. On failure without a message nothing happens.
				String currentFormId= (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
				String entitynumber= (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
				String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
				VchReturnData returnData = EntityFieldUtil
						.validateDiffEntry(vchTplCashflow,currentFormId,entitynumber,cacheValue);
				if(returnData.isStatus()){
					getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
					this.getView().close();
				}else if(!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())){
					this.getView().showTipNotification(returnData.getMessage());
				}
			}
		}
		else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey()))
		{
			this.getView().close();
		}
	}

	/**
	 * Opens "ai_condition" modally for the current entry row, passing that row's filter JSON as
	 * "formula" plus the source context. The callback key equals Key_FFilterDescription, which
	 * closedCallBack matches.
	 */
	private void showConditionForm()
	{
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_condition");
		int row = this.getModel().getEntryCurrentRowIndex(VchCashflowSetEdit.Key_VchGrpEntry);
		String conditionJson = (String) getModel().getValue(VchCashflowSetEdit.Key_FFilter, row);
		showParameter.getCustomParams().put("formula", conditionJson);
		// The cast unboxes "isevent", so the opener must supply it; an absent value throws
		// NullPointerException here, while getMainEntityType treats absent as false.
		boolean isevent = (Boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
		String billNumber = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
		showParameter.getCustomParams().put("isevent", isevent);
		// The flag is sent twice: as a Boolean and as "true" or an empty string.
		showParameter.getCustomParams().put("event", isevent ? "true" : "");
		showParameter.getCustomParams().put("entitynumber", billNumber);
		// The bill number goes under both "entitynumber" and "build".
		showParameter.getCustomParams().put("build", billNumber); 
		showParameter.getCustomParams().put("treenodes", this.getView().getFormShowParameter().getCustomParam("treenodes"));
		
		showParameter.setCustomParam("ai_button_key", this.getView().getFormShowParameter().getCustomParam("ai_button_key"));
		showParameter.setCustomParam("ai_vchtemplatecachekey", this.getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));
		
		// 缓存函数类型
		String funcsXML =this.getPageCache().get("functiontypes");
		// Function types are serialized to XML on the first open and reused from the page cache on
		// later opens of this page.
		if(StringUtils.isBlank(funcsXML)) {
			FunctionTypes functionTypes = DapFunctionTypes.get(isevent ? "event" : "type");
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			
			this.getPageCache().put("functiontypes", funcsXML);
		}
		
		showParameter.getCustomParams().put("functiontypes",  funcsXML);
		showParameter.setCloseCallBack(new CloseCallBack(this, Key_FFilterDescription));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
	{
		super.closedCallBack(closedCallBackEvent);
		// 本方法集中处理所有回调
		String actionId = closedCallBackEvent.getActionId();
		// A null return, as when the modal is closed without data, leaves the row unchanged.
		if (Key_FFilterDescription.equalsIgnoreCase(actionId) && closedCallBackEvent.getReturnData() != null)
		{
			String returnStr = (String) closedCallBackEvent.getReturnData();
			VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
			receiveFilter(retData.getDataStr());
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		super.propertyChanged(e);
		// Only the first change entry is inspected.
		ChangeData data = e.getChangeSet()[0];
		String propName = e.getProperty().getName();
		int currentRow = data.getRowIndex();
		// 清空条件，也需要把条件的内容清空一下
		if (Key_FFilterDescription.equals(propName)
				&& StringUtils.isBlank(getModel().getValue(Key_FFilterDescription, currentRow)))
		{
			// Clearing the visible description also clears the hidden filter JSON, so
			// getVchGroupSet does not rebuild a filter the user removed.
			getModel().setValue(Key_FFilter, null, currentRow);
		}
	}

	/**
	 * Targets the entry's current row at callback time. A blank result clears both columns.
	 * Otherwise the JSON is stored as received, and the description skips the multi-language
	 * lookup used by setVchCashflow.
	 */
	private void receiveFilter(String filterJson)
	{
		int row = this.getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);
		if (StringUtils.isBlank(filterJson))
		{
			this.getModel().setValue(Key_FFilter, "", row);
			this.getModel().setValue(Key_FFilterDescription, "", row);
		}
		else
		{
			VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(filterJson,
					VchTplExpression.class);
			this.getModel().setValue(Key_FFilter, filterJson, row);
			String dsp = filterObj.getDescription().toString();
			if (StringUtils.isBlank(dsp)){
				dsp = filterObj.getExprTran();
			}
			this.getModel().setValue(Key_FFilterDescription, dsp, row);
		}
	}

	/**
	 * Builds one VchTplCashflowConst per row, including rows with neither filter nor item, so the
	 * list length equals the row count. Item id, full name and number are read from the selected
	 * base data.
	 */
	private VchTplCashflow getVchGroupSet()
	{
		VchTplCashflow vchTplCashflow = new VchTplCashflow();
		int rowCount = this.getModel().getEntryRowCount(Key_VchGrpEntry);
		
		StringBuilder sBuilder = new StringBuilder();
		for (int row = 0; row < rowCount; row++)
		{
			VchTplCashflowConst cashflowConst = new VchTplCashflowConst();
			String filter = (String) this.getModel().getValue(Key_FFilter, row);
			if (!StringUtils.isBlank(filter))
			{
				VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(filter,
						VchTplExpression.class);
				cashflowConst.setFilterSet(filterObj);
			}
			if (this.getModel().getValue(Key_CashFlow, row) != null)
			{
				Long accountid = ((DynamicObject) this.getModel().getValue(Key_CashFlow, row)).getLong("id");
				cashflowConst.setCashflowConstId(accountid);
				
				String accountName = ((DynamicObject) this.getModel().getValue(Key_CashFlow, row)).getString("fullname");
				cashflowConst.setCashflowConstName(accountName);
				String accountNumber = ((DynamicObject) this.getModel().getValue(Key_CashFlow, row)).getString("number");
				cashflowConst.setCashflowConstNumber(accountNumber);
				
				
				// The separator depends on earlier output rather than on the row index. Rows
				// "1001"+"A" and "1002"+"B" give "1001A/1002B", and rows without an item are
				// skipped.
				if(sBuilder.length() > 0) {
					sBuilder.append('/');
				}
				sBuilder.append(accountNumber).append(accountName);
			}
			vchTplCashflow.getVchFixData().add(cashflowConst);
		}
		
		vchTplCashflow.setNewconstdesc(sBuilder.toString());
		return vchTplCashflow;
	}
	private MainEntityType getMainEntityType()
	{
		String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
		Boolean isEvent= (Boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
		// A missing "isevent" is treated as false.
		return BuildTree.getMainEntityType(sourceBill,isEvent==null?false:isEvent);
	}
}
