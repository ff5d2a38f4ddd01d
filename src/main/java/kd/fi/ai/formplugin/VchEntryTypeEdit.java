/*
 * Base-data form plugin for entry types, whose grid rows each hold an account table, an account
 * and an account filter, the filter kept as both a description and an XML string. Before the
 * account F7 list opens, it requires an account table on the row and an accounting organization in
 * the header, then limits the list to that table and organization. Clicking the filter description
 * opens a modal filter editor seeded with the row's description and XML, and the close callback
 * writes the returned pair back. On new data, the accounting organization can be preset from a
 * custom parameter.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 凭证分录类型编辑界面
 */
public class VchEntryTypeEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {
	
	/**
	 * The account table, account and filter fields are read per row of "entryentity". The
	 * accounting organization is a header field, read without a row.
	 */
	private static final String AcctTableKey ="faccttableid";	
	private static final String AcctorgKey ="acctorg";
	private static final String AcctKey ="facctid";
	private static final String Key_Entry = "entryentity";
	private static final String Key_AcctFilterDesc = "facctfilterdesc";
	private static final String Key_AcctFilterXml = "facctfilterxml";
	
	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners(new String[] { Key_AcctFilterDesc});	
		//加载科目过滤
		BasedataEdit acctCtl = (BasedataEdit) this.getControl(AcctKey);
		// Only the account field gets this listener; beforeF7Select also checks the key.
		acctCtl.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control)evt.getSource();
		if (c.getKey().equals(Key_AcctFilterDesc)) {
			showVchAcctFilterEdit();
		}
	}
	
	/**
	 * The editor is expected to return a map with "desc" and "xml" entries, which are written to
	 * the grid's focused row.
	 */
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		if (closedCallBackEvent.getActionId().equals("ai_vchacctfilter")) {
			if (closedCallBackEvent.getReturnData()!=null) {
				Map<String,Object> ret = (Map<String,Object>)closedCallBackEvent.getReturnData();
				AbstractGrid grid = (AbstractGrid) this.getView().getControl(Key_Entry);
				int row = grid.getEntryState().getFocusRow(); 
				this.getView().getModel().setValue(Key_AcctFilterDesc,ret.get("desc") , row);
				this.getView().getModel().setValue(Key_AcctFilterXml,ret.get("xml") , row);
			}
		}		
	}	
	
	/**
	 * The current description and XML are sent so the editor opens on the row's existing filter.
	 */
	private void showVchAcctFilterEdit() {
		int rowIndex = this.getView().getModel().getEntryCurrentRowIndex(Key_Entry);	
		Object desc = this.getModel().getValue(Key_AcctFilterDesc,rowIndex);
		String xml = (String)this.getModel().getValue(Key_AcctFilterXml,rowIndex);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_vchacctfilter");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);		
		showParameter.setCustomParam("desc", desc);	
		showParameter.setCustomParam("acctfilter", xml);			
		CloseCallBack closeCallBack = new CloseCallBack(this,"ai_vchacctfilter");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);		
	}	

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		Object source = event.getSource();	
		Control sourceCtl = (Control) source;
		String key = sourceCtl.getKey();
		int row = event.getRow();
		if (AcctKey.equals(key)) {
			DynamicObject acctTable = (DynamicObject) this.getModel().getValue(AcctTableKey, row);
			DynamicObject acctorg =  (DynamicObject) this.getModel().getValue(AcctorgKey);
			// The account table is checked first, then the organization. Either one missing
			// cancels the F7 and shows a tip.
			if (acctTable == null) {
				//提示先选科目表
				event.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请选择科目表。", "VchEntryTypeEdit_0", "fi-ai-formplugin", new Object[0]));
			} else if (acctorg == null) {
				event.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请选择核算主体。", "VchEntryTypeEdit_1", "fi-ai-formplugin", new Object[0]));
			}
			else {
				ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
				Long acctTableID = acctTable.getLong("id");
				List<QFilter> list =  new ArrayList<QFilter>();
				// Both filters are set together. For example, with table id 100 and organization
				// id 200, the list shows accounts of table 100 that pass the base-data filter for
				// organization 200.
				list.add(new QFilter("accounttable","=",acctTableID));	
				//获取当前核算组织下的科目
				list.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", acctorg.getLong("id")));
				param.getListFilterParameter().setQFilters(list);
			}
		}		
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);		
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String acctorg =  (String)formShowParameter.getCustomParam("acctorg");
		// The parameter holds an id as text. If it is null or blank, the field is left empty. If
		// it is not numeric, Long.valueOf throws.
		if (null != acctorg && acctorg.trim().length()>0) {
			getModel().setValue(AcctorgKey, Long.valueOf(acctorg));
		}		
	}
}
