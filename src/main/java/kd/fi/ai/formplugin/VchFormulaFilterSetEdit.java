/*
 * Edits a list of rows, each pairing a field formula with a filter condition, in the entry
 * "vchsetentry". On creation it loads a JSON set passed in by the caller into the rows, then
 * builds field trees of the source entity into the page cache. Clicking a description cell opens a
 * modal formula or condition editor, and the close callback writes the result back to the entry's
 * current row. OK rebuilds the set from every row and checks it with
 * EntityFieldUtil.validateDiffEntry. Only a true status returns the JSON to the parent. The page
 * cache holds state shared between steps: one tree per description key, "functiontypes" and
 * "srcMainEntityType".
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.function.Supplier;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchFormulaFilterset;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;

/**
 * Form plugin; every value it needs from the caller arrives as a custom parameter of the form show
 * parameter.
 */
public class VchFormulaFilterSetEdit extends AbstractFormPlugin{
	
	static final String FORMID="ai_formulafilterset";
	/**
	 * Prefix for a second cache entry per tree, e.g. "nonFields" + "fieldexpdesc" gives
	 * "nonFieldsfieldexpdesc", holding the non-field nodes of that tree.
	 */
	private static final String NON_FIELDS="nonFields";
	
	//Entry Key
	private static final String ENTRY_VCHSETENTRY="vchsetentry";
	
	//字段key
	private static final String KEY_FIELDEXPDESC="fieldexpdesc";
	private static final String KEY_FIELDEXP="fieldexp";
	private static final String KEY_FFILTER="ffilter";
	private static final String KEY_FFILTERDESCRIPTION="ffilterdescription";
	
	//其它
	private static final String KEY_BTNOK = "btnok";
	private static final String KEY_BTNCANCEL = "btncancel";
	/**
	 * Custom parameter carrying the incoming set as JSON; it is parsed as VchExpireDate, the same
	 * type getVchFormulaFilterset builds, so a set passed in and returned keeps its type.
	 */
	public static final String CACHEKEY_FORMULAFILTERSETJSON="formulaFilterSetJson";
	/**
	 * Read as a primitive boolean by unboxing, so callers must always pass it, or opening either
	 * editor throws a NullPointerException.
	 */
	public static final String ISHEAD="isHead";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The two description cells are listened to as clicks, so they act as buttons that open
		// the editors rather than as plain inputs.
		this.addClickListeners(new String[]{KEY_BTNOK,KEY_BTNCANCEL,KEY_FIELDEXPDESC,KEY_FFILTERDESCRIPTION});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String json = (String) this.getView().getFormShowParameter().getCustomParam(CACHEKEY_FORMULAFILTERSETJSON);
		// A blank parameter leaves the entry as the form created it.
		if(!StringUtils.isBlank(json)) {
			VchExpireDate expireDate=(VchExpireDate) SerializationUtils.fromJsonString(json, VchExpireDate.class);
			this.setVchFormulaFilterset(expireDate);
		}

		String sourceBill = (String) getView().getFormShowParameter().getCustomParam("billEntityNumber");
		// Unboxed to boolean, so this parameter must be present; it decides whether sourceBill is
		// parsed as a numeric event id or used as an entity number.
		boolean isevent = (boolean) getView().getFormShowParameter().getCustomParam("isevent");
		if(StringUtils.isNotBlank(sourceBill)){
			MainEntityType srcMainEntityType = null;
			if(isevent) {
				srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
			}else{
				srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
			}
			boolean isHead = (boolean)getView().getFormShowParameter().getCustomParam(ISHEAD);
			// The formula tree is limited to DateTimeProp fields, while the filter tree on the
			// next line passes null and so is not limited by field type.
			fillExprFields(srcMainEntityType,KEY_FIELDEXPDESC, isHead,DateTimeProp.class);
			fillExprFields(srcMainEntityType,KEY_FFILTERDESCRIPTION, isHead,null);
		}

		// Runs whether or not a source bill was given, after both trees are in the page cache.
		CacheBuildTree.setPageCacheByType(getView().getFormShowParameter(),getPageCache());
		
	}
	
	/**
	 * Writes the tree JSON under cacheKey and the non-field nodes under NON_FIELDS + cacheKey; a
	 * null entity type writes an empty tree and no non-fields entry. The editors later read the
	 * tree back by the same key.
	 */
	private void fillExprFields(MainEntityType srcMainEntityType,String cacheKey,boolean isHead,Class<?> fieldType){
		if(srcMainEntityType==null) {
			this.getPageCache().put(cacheKey, "");
		}else {
			EntityFieldTreeOption option = EntityFieldTreeOption.create();
			option.setEntityType(srcMainEntityType);
			// Head mode (isHead true) leaves entry fields out of the tree; body mode reads them.
			option.setReadEntryEntity(!isHead);
			option.setExprType(ExpressionType.Formula);
			option.setFieldType(fieldType);
			option.setIncludeID(true);
			EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
			getPageCache().put(NON_FIELDS + cacheKey, SerializationUtils.toJsonString(result.getNonFields()));
			TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
			String toJson = SerializationUtils.toJsonString(tree);
			this.getPageCache().put(cacheKey, toJson);
		}
	}
	
	/**
	 * 传入参数，显示数据
	 * @param vchFormulaFilterSet
	 */
	protected void setVchFormulaFilterset(VchFormulaFilterset vchFormulaFilterSet){	
		// Rows are only added, never removed: with 1 existing row and 3 items, 2 rows are created;
		// with 4 rows and 3 items the fourth row keeps its old values.
		int rowCount = this.getModel().getEntryRowCount(ENTRY_VCHSETENTRY);
		if(rowCount < vchFormulaFilterSet.getItems().size()){
			this.getModel().batchCreateNewEntryRow(ENTRY_VCHSETENTRY, vchFormulaFilterSet.getItems().size()-rowCount);
		}
		for(int i=0;i<vchFormulaFilterSet.getItems().size();i++){
			VchFormulaFilterSetRow vchFormulaFilterRow= (VchFormulaFilterSetRow) vchFormulaFilterSet.getItems().get(i);
			VchTplExpression fieldExp = vchFormulaFilterRow.getFieldExp();
			if(fieldExp != null){
				this.getModel().setValue(KEY_FIELDEXP, SerializationUtils.toJsonString(fieldExp), i);
				
				//解释编码
				String fieldExpDesc = BuildTree.multiLangDesc(fieldExp.getDescription().toString(), fieldExp.getExprTran(), (Supplier<String>) ()-> BuildTree.tranExpression(fieldExp.getExpression(), getEntityType()));
				if(StringUtils.isBlank(fieldExpDesc)){
					fieldExpDesc=fieldExp.getExprTran();
				}
				this.getModel().setValue(KEY_FIELDEXPDESC, fieldExpDesc, i);
			}
			
			VchTplExpression filterObj = vchFormulaFilterRow.getFilterSet();
			if(filterObj != null){
				this.getModel().setValue(KEY_FFILTER, SerializationUtils.toJsonString(filterObj), i);
				
				// 解释取数条件
				
				String dsp = BuildTree.multiLangDesc(filterObj.getDescription().toString(), filterObj.getExprTran(), (Supplier<String>) ()-> BuildTree.tranVchTplFormula(filterObj, getEntityType()));
				if(StringUtils.isBlank(dsp)){
				    dsp = filterObj.getExprTran();
				}
				this.getModel().setValue(KEY_FFILTERDESCRIPTION,dsp, i);
			}
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource=(Control)evt.getSource();
		switch (ctlSource.getKey()) {
		case KEY_FIELDEXPDESC:
			this.showFormulaForm();
			break;
		case KEY_FFILTERDESCRIPTION:
			this.showConditionForm();
			break;
		case KEY_BTNCANCEL:
			this.getView().close();
			break;
		case KEY_BTNOK:
			this.returnData();
			break;
		// Clicks on any other control are ignored.
		default:
		    //no-op
		}
	}
	
	private void returnData(){	
		VchFormulaFilterset vchFormulaFilterset = getVchFormulaFilterset();
		// The button key, entity number and template cache value are passed so that
		// validateDiffEntry can check the set against its caller's context.
		String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
		String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
		String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
		VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchFormulaFilterset,currentFormId,entitynumber,cacheValue);
		// On success the whole VchReturnData, not only the set, is serialized for the parent.
		if (returnData.isStatus()){
			this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
			this.getView().close();
		}
		else if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())){
			this.getView().showTipNotification(returnData.getMessage());
		}
	}
	
	private VchFormulaFilterset getVchFormulaFilterset(){		
		// Every row is added, including rows with neither value, which become rows with no field
		// expression and no filter.
		VchFormulaFilterset vchFormulaFilterSet=new VchExpireDate();
		int rowCount = this.getModel().getEntryRowCount(ENTRY_VCHSETENTRY);
		for(int row = 0 ; row < rowCount ; row ++){
			VchFormulaFilterSetRow vchFormulaFilterSetRow= new VchFormulaFilterSetRow();
			String fieldExp = (String) this.getModel().getValue(KEY_FIELDEXP, row);
			if(StringUtils.isNotEmpty(fieldExp)){
				VchTplExpression fieldExpObj = (VchTplExpression) SerializationUtils.fromJsonString(fieldExp, VchTplExpression.class);
				vchFormulaFilterSetRow.setFieldExp(fieldExpObj);
			}
			String filter = (String) this.getModel().getValue(KEY_FFILTER, row);
			if(StringUtils.isNotEmpty(filter)){
				VchTplExpression filterObj=(VchTplExpression) SerializationUtils.fromJsonString(filter, VchTplExpression.class);
				vchFormulaFilterSetRow.setFilterSet(filterObj);	
			}
			vchFormulaFilterSet.getItems().add(vchFormulaFilterSetRow);
		}
		return vchFormulaFilterSet;
	}
	
	// 编辑公式集选择取数公式
	private void showConditionForm(){

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_condition");
		// The row is taken now; the callback later writes to the entry's current row at close
		// time.
		int row = this.getModel().getEntryCurrentRowIndex(ENTRY_VCHSETENTRY);
		String conditionJson=(String) this.getModel().getValue(KEY_FFILTER, row);
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber", this.getView().getFormShowParameter().getCustomParam("billEntityNumber"));
		// Hands the editor the filter tree built in afterCreateNewData under this key.
		showParameter.getCustomParams().put("treenodes", getPageCache().get(KEY_FFILTERDESCRIPTION));

		boolean isEvent = (boolean)this.getView().getFormShowParameter().getCustomParam("isevent");

		showParameter.getCustomParams().put("isevent", isEvent);

		showParameter.setCustomParam("ai_vchtemplatecachekey",EntityFieldUtil.getCacheValueFromFormParameter(this.getView()));
		showParameter.setCustomParam("ai_button_key", "ai_expression-fvchtypedesc");



		// Function types are serialized once and then reused from the page cache by both editors;
		// the kind ("event" or "type") follows isevent, which stays fixed for this form.
		String funcsXML = (String)getPageCache().get("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {

			FunctionTypes functionTypes = DapFunctionTypes.get(isEvent ? "event" : "type");

			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			getPageCache().put("functiontypes",funcsXML);
		}
		showParameter.getCustomParams().put("functiontypes",funcsXML);

		boolean isHead = (boolean)getView().getFormShowParameter().getCustomParam(ISHEAD);
		// This marker is written to the page cache before that cache is passed to CacheBuildTree
		// on the following lines.
		if(isHead) {
			getPageCache().put("srcMainEntityType","dateHead");
		}else{
			getPageCache().put("srcMainEntityType","dateBody");
		}
		CacheBuildTree.setBuildByType(showParameter, getPageCache());
		
		// The action id equals the description key so closedCallBack can tell the two editors
		// apart.
		showParameter.setCloseCallBack(new CloseCallBack(this, KEY_FFILTERDESCRIPTION));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
		
	}
	
	private void showFormulaForm(){

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_formula");
		int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_VCHSETENTRY);
		String expression = (String) this.getModel().getValue(KEY_FIELDEXP, rowIndex);

		boolean isHead = (boolean)this.getView().getFormShowParameter().getCustomParam(ISHEAD);
		showParameter.getCustomParams().put("formula", expression);

		// Hands the editor the formula tree, which holds date-time fields only.
		showParameter.getCustomParams().put("treenodes", getPageCache().get(KEY_FIELDEXPDESC));
		boolean isEvent = (boolean)this.getView().getFormShowParameter().getCustomParam("isevent");
		showParameter.getCustomParams().put("isevent", isEvent);
		String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
		showParameter.getCustomParams().put("entitynumber", sourceBill);


		String funcsXML = (String)getPageCache().get("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {

			FunctionTypes functionTypes = DapFunctionTypes.get(isEvent ? "event" : "type");

			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			getPageCache().put("functiontypes",funcsXML);
		}
		showParameter.getCustomParams().put("functiontypes",funcsXML);

		showParameter.setCustomParam("ai_vchtemplatecachekey",EntityFieldUtil.getCacheValueFromFormParameter(this.getView()));
		showParameter.setCustomParam("ai_button_key", "ai_expression-fieldexpdesc");


		if(isHead) {
			getPageCache().put("srcMainEntityType", "dateHead");
		}else{
			getPageCache().put("srcMainEntityType", "dateBody");
		}
		CacheBuildTree.setBuild(showParameter, getPageCache());
		// Routes the editor's result to receiveExpressionSet.
		showParameter.setCloseCallBack(new CloseCallBack(this, KEY_FIELDEXPDESC));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Action ids are compared without case; each branch handles one editor.
		if(KEY_FIELDEXPDESC.equalsIgnoreCase(actionId)){
			this.receiveExpressionSet(closedCallBackEvent);
		}
		if(KEY_FFILTERDESCRIPTION.equalsIgnoreCase(actionId)){
			// A null return, as when the editor closes without returning data, leaves the row
			// unchanged.
			if(closedCallBackEvent.getReturnData() != null){
				String returnStr = (String) closedCallBackEvent.getReturnData();
				// The condition editor returns a wrapped VchReturnData; only its dataStr, the
				// filter JSON, is kept.
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
				this.receiveFilter(retData.getDataStr());
			}
			
		}
	}
	
	private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent){
		if(closedCallBackEvent.getReturnData() != null){
			String returnStr = (String) closedCallBackEvent.getReturnData();
			int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_VCHSETENTRY);
			// A blank return clears both the stored expression and its description on the row.
			if(StringUtils.isBlank(returnStr)) {
				this.getModel().setValue(KEY_FIELDEXP, "", rowIndex);
				this.getModel().setValue(KEY_FIELDEXPDESC, "", rowIndex);
			}else {
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
				VchTplExpression filterObj=(VchTplExpression) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
				this.getModel().setValue(KEY_FIELDEXP,retData.getDataStr());

				// Here the description falls back to exprTran directly, without the translation
				// used when loading.
				String desp=filterObj.getDescription().toString();
				if(StringUtils.isBlank(desp)){
                    desp=filterObj.getExprTran();
                }
				this.getModel().setValue(KEY_FIELDEXPDESC,desp,rowIndex);
			}
		}
	}
	
	/**
	 * A blank filterJson clears the row's filter and description; otherwise the raw JSON is stored
	 * as is and only its description is derived.
	 */
	private void receiveFilter(String filterJson){	
		int row = this.getModel().getEntryCurrentRowIndex(ENTRY_VCHSETENTRY);	
		if(StringUtils.isBlank(filterJson)) {
			this.getModel().setValue(KEY_FFILTER, "", row);
			this.getModel().setValue(KEY_FFILTERDESCRIPTION, "", row);
		}else {
			VchTplExpression filterObj=(VchTplExpression) SerializationUtils.fromJsonString(filterJson, VchTplExpression.class);
			this.getModel().setValue(KEY_FFILTER,filterJson , row);	
			String dsp=filterObj.getDescription().toString();
			if(StringUtils.isBlank(dsp)){
                dsp=filterObj.getExprTran();
            }
			this.getModel().setValue(KEY_FFILTERDESCRIPTION,dsp, row);		
		}
		
	}
	
	/**
	 * Unlike the other reads, isevent is read as a Boolean here, so a missing value is treated as
	 * false; this is called lazily from the description suppliers in setVchFormulaFilterset.
	 */
	private MainEntityType getEntityType() {
		String sourceBill = (String) getView().getFormShowParameter().getCustomParam("billEntityNumber");
		Boolean isEvent = (Boolean)getView().getFormShowParameter().getCustomParam("isevent");
		return BuildTree.getMainEntityType(sourceBill, isEvent != null ? isEvent : false);
	}
}
