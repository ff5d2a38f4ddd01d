/*
 * Edits a grid of voucher-group rows, where each row pairs a voucher-type reference with a filter
 * expression. The opener passes the current set as JSON, which afterCreateNewData loads into the
 * grid before limiting the voucher-type picker to the organization's base data. Clicking a row's
 * filter description opens a modal condition form, and its close callback writes the chosen filter
 * back into that row. OK rebuilds the set from the grid and checks it with
 * EntityFieldUtil.validateDiffEntry; the result goes back to the parent only when the check
 * passes.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.EntityFieldUtil;

public class VchGroupSetEdit extends AbstractFormPlugin
{
    public final static String FormId_VchGroupSet = "ai_vchgroupset";
    /**
     * Custom-parameter keys for the serialized VchTplVoucherTypes and the organization id;
     * afterCreateNewData reads both.
     */
    public final static String CacheKey_VchGroupJson = "vchgroupset";
    public final static String CacheKey_OrgID = "orgid";
    
    //region Keys
    private static String Key_VchGrpEntry = "vchgrpentry";
    /**
     * Field keys inside the vchgrpentry grid. The description field also serves as a click target
     * and as the close-callback action id, so these three uses must share one key.
     */
    private static String Key_FVchGroupID = "fvchgroupid";
    private static String Key_FFilterDescription = "ffilterdescription";
    private static String Key_FFilter = "ffilter";
    
    private static String Key_btnOK = "btnok";
    private static String Key_btnCancel = "btncancel";
    
    private static final String NON_FIELDS = "nonFields";
    
    //endregion

    @Override
    public void initialize()
    {
        super.initialize();
        // Registering the description field here is what lets a click on it reach
        // showConditionForm.
        addClickListeners(new String[]{ Key_btnOK, Key_btnCancel, Key_FFilterDescription});
    }
    
    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        // A blank or missing parameter leaves the grid as newly created, with no rows filled.
        String str = (String) this.getView().getFormShowParameter().getCustomParam(CacheKey_VchGroupJson);
        if ( !StringUtils.isBlank(str) )
        {
            VchTplVoucherTypes vchTempGrps = SerializationUtils.fromJsonString(str, VchTplVoucherTypes.class);
            this.setVchGroupSet(vchTempGrps);
        }
        
        Object orgIdObj = this.getView().getFormShowParameter().getCustomParam(CacheKey_OrgID);
        if(null != orgIdObj){
        	Long orgid = null;
        	// Long.parseLong throws NumberFormatException if the parameter's text is not a whole
        	// number.
        	orgid = Long.parseLong(orgIdObj.toString());
        	
        	QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgid);
    		// A null filter means no restriction is put on the voucher-type picker.
    		if (qFilter != null) {
    			BasedataEdit acct = (BasedataEdit) this.getControl(Key_FVchGroupID);
    			acct.setQFilter(qFilter);
    		}
        }
        // Copies the tree-building data from the show parameter into this page cache;
        // showConditionForm later hands that page cache to CacheBuildTree.setBuild.
        CacheBuildTree.setPageCache(this.getView().getFormShowParameter(),this.getPageCache());
    }
    
    @Override
    public void click(EventObject evt)
    {
        Control ctlSource = (Control)evt.getSource();
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey()))
        {
            // The rows are collected from the grid and then validated against the button key, the
            // bill entity number and the template cache value taken from the form parameters.
            VchTplVoucherTypes vchTempGrps = this.getVchGroupSet();
            String currentFormId =(String) this.getView().getFormShowParameter()
			.getCustomParam("ai_button_key");
            String entitynumber =(String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
            String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
            VchReturnData returnData= EntityFieldUtil.validateDiffEntry(vchTempGrps, currentFormId, entitynumber, cacheValue);
            // On success the serialized VchReturnData goes to the parent and the form closes. A
            // failure with a message shows it and keeps the form open, and a failure with no
            // message does nothing visible.
            if(returnData.isStatus()){
            	this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
            	this.getView().close();
            }
            else if(!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())){
            	this.getView().showTipNotification(returnData.getMessage());
            }
            
        }
        else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey()))
        {
            this.getView().close();
        }
        else if (Key_FFilterDescription.equalsIgnoreCase(ctlSource.getKey()))
        {
            this.showConditionForm();
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (Key_FFilterDescription.equalsIgnoreCase(actionId))
        {
            // Null return data leaves the current row's filter untouched.
            if (closedCallBackEvent.getReturnData() != null)
            {
            	String returnStr = (String)closedCallBackEvent.getReturnData();
            	// The condition form returns a VchReturnData JSON, and its data string carries the
            	// filter expression JSON.
            	VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                this.receiveFilter(retData.getDataStr());
            }
        }
    }
    
    /**
     * Grows the grid but never shrinks it. For example, a grid with 1 row and 3 items gets 2 new
     * rows and rows 0 to 2 filled; surplus rows keep their old values.
     */
    private void setVchGroupSet(VchTplVoucherTypes vchTempGrps)
    {
        int rowCount = this.getModel().getEntryRowCount(Key_VchGrpEntry);
        if (rowCount < vchTempGrps.getItems().size())
        {
            this.getModel().batchCreateNewEntryRow(Key_VchGrpEntry, (vchTempGrps.getItems().size() - rowCount));
        }
        // Resolved once before the loop, because every row's description supplier may translate
        // against it.
        MainEntityType mainType = this.getMainEntityType();
        for (int i = 0; i < vchTempGrps.getItems().size(); i++)
        {
        	VchTplVoucherType vchTempGrp = vchTempGrps.getItems().get(i);
            VchTplExpression filterObj = vchTempGrp.getFilterSet();
            
            this.getModel().setValue(Key_FVchGroupID, vchTempGrp.getVchGrpId(), i);
            this.getModel().setValue(Key_FFilter, SerializationUtils.toJsonString(filterObj), i);
            // The supplier is passed lazily, so the formula translation only runs if multiLangDesc
            // needs it. A blank result falls back to the expression's translated text.
            String dsp = BuildTree.multiLangDesc(filterObj.getDescription().toString(), filterObj.getExprTran(),
                    (Supplier<String>) () -> BuildTree.tranVchTplFormula(filterObj, mainType));
            if (StringUtils.isBlank(dsp)) {
            	dsp = filterObj.getExprTran();
            }
            this.getModel().setValue(Key_FFilterDescription, dsp, i);
        }
    }
    
    /**
     * Builds one VchTplVoucherType per grid row, including rows with no voucher type or filter;
     * such items keep their default values.
     */
    private VchTplVoucherTypes getVchGroupSet()
    {
        VchTplVoucherTypes vchTempGrps = new VchTplVoucherTypes();
        int rowCount = this.getModel().getEntryRowCount(Key_VchGrpEntry);
        for (int row = 0; row < rowCount; row++)
        {
            VchTplVoucherType vchTempGrp = new VchTplVoucherType();
            String filter = (String)this.getModel().getValue(Key_FFilter, row);
            if (!StringUtils.isBlank(filter))
            {
                VchTplExpression filterObj = SerializationUtils.fromJsonString(filter, VchTplExpression.class);
                vchTempGrp.setFilterSet(filterObj);
            }
            DynamicObject vchGrpObj = (DynamicObject)this.getModel().getValue(Key_FVchGroupID, row);
            if (vchGrpObj != null)
            {
                vchTempGrp.setVchGrpId((Long) vchGrpObj.getPkValue());
                vchTempGrp.setVchGrpNumber(vchGrpObj.getString("number"));
                ILocaleValue<String> name = (ILocaleValue<String>) vchGrpObj.getLocaleString("name");
                if (name != null) {
                    // Copies every locale entry of the voucher type's name, so all languages
                    // travel with the item, not just the current one.
                    for (Map.Entry<String, String> entry : name.entrySet()) {
                        vchTempGrp.getVchGrpName().setItem(entry.getKey(), entry.getValue());
                    }
                }
            }
            vchTempGrps.getItems().add(vchTempGrp);
        }
        return vchTempGrps;
    }
    

    private void showConditionForm()
    {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_condition");
        
        // Works on the grid's current row; receiveFilter later writes to the current row again,
        // which matches because the form is shown modally.
        int row = this.getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);
        String conditionJson = (String) this.getModel().getValue(Key_FFilter, row);
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber",this.getView().getFormShowParameter().getCustomParam("billEntityNumber"));
        showParameter.getCustomParams().put("treenodes",this.getView().getFormShowParameter().getCustomParam("treenodes"));
        // The isevent parameter must be present here, because unboxing a null Boolean throws.
        boolean isEvent = (Boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
        showParameter.getCustomParams().put("isevent", isEvent);

		showParameter.setCustomParam("ai_vchtemplatecachekey",
				EntityFieldUtil.getCacheValueFromFormParameter(this.getView()));
		showParameter.setCustomParam("ai_button_key", "ai_expression-fvchtypedesc");
		// The serialized function types are kept in the page cache under functiontypes, so
		// serialization runs only the first time on this page. The event or type set is chosen by
		// isEvent at that moment.
		String funcsXML = this.getPageCache().get("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {
			FunctionTypes functionTypes = isEvent ? DapFunctionTypes.get("event")
					: DapFunctionTypes.get("type");
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			this.getPageCache().put("functiontypes", funcsXML);
		}
		showParameter.getCustomParams().put("functiontypes", funcsXML);
		CacheBuildTree.setBuild(showParameter, this.getPageCache());
        // The action id matches the check in closedCallBack, which routes the result to
        // receiveFilter.
        showParameter.setCloseCallBack(new CloseCallBack(this, Key_FFilterDescription));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    
    /**
     * A blank filter clears both the JSON and the description. Otherwise the JSON is stored as
     * given, and the description comes from the expression's own description, falling back to its
     * translated text when that is blank.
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
            VchTplExpression filterObj = SerializationUtils.fromJsonString(filterJson, VchTplExpression.class);
            this.getModel().setValue(Key_FFilter, filterJson, row);
            String dsp = filterObj.getDescription().toString();
            if (StringUtils.isBlank(dsp)) {
            	dsp = filterObj.getExprTran();
            }
            this.getModel().setValue(Key_FFilterDescription, dsp, row);
        }
    }
    
    private MainEntityType getMainEntityType()
    {
    	String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
    	Boolean isEvent = (Boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
    	// Unlike showConditionForm, a missing isevent parameter is treated here as false.
    	return BuildTree.getMainEntityType(sourceBill, isEvent != null ? isEvent.booleanValue() : false);
    }
}
