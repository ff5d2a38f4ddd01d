package kd.fi.ai.formplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplDcs;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.dap.MutexVchTempleteUtil;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.VchTempDataRulePermUtil;

/**
 * 凭证模板编辑页
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

	/**
	 * Lowered only while rateChangeEvent clears the three rate fields and raised right after, so
	 * those writes are marked as set by the system, not typed by the user.
	 */
	private Boolean IsPropertyChanged = Boolean.TRUE;//判断是否为用户手动修改单元格
	
	/**
	 * 汇率
	 */
	private void rateChangeEvent(ClosedCallBackEvent objEvent) {
		if (objEvent.getReturnData() != null) {
			String returnStr = (String) objEvent.getReturnData();
			VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
			VchTplRate vchTplRate = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplRate.class);
			getModel().setValue("fratedesc", vchTplRate.getName());
			getModel().setValue("fratenew", retData.getDataStr());
			int rowindex = getModel().getEntryCurrentRowIndex("vchentry");
			String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowindex);
			int count=getModel().getEntryRowCount("vchentry");
			// The two header writes above run even with no current row; only the row-specific
			// steps below are skipped when the index is -1 or past the last row.
			if(rowindex<0 || rowindex>=count) return;
			if(StringUtils.isNotEmpty(vchTplRate.getFix())) {
				String currency=(String)getModel().getValue("foricurrency", rowindex);
				if(!"@bookCurrencyID".equals(currency)) {//分录币种不是本位币
					// A fixed rate of "1" is what checkEntryData writes for book-currency rows; on
					// a row in another currency it is refused and the row's rate fields are
					// cleared.
					if("1".equals(vchTplRate.getFix())) {//固定选项是1的时候
						IsPropertyChanged=Boolean.FALSE;//以下为系统设置值，不视为用户修改
						getView().showTipNotification(ResManager.loadKDString("凭证模板设置币种为单据币种时，汇率类型仅支持选择“单据汇率”或“账簿默认汇率”。", "VchTemplateEdit_5", "fi-ai-formplugin", new Object[0]));
						getModel().setValue("frate", null, rowindex);
						getModel().setValue("fratenew", null, rowindex);
						getModel().setValue("fratedesc", null, rowindex);
						IsPropertyChanged=Boolean.TRUE;
					}
				}
			}
			// The row's cache entry is kept only when the rate comes from an expression, because
			// checkEntryData passes that entry to the cross-row check.
			if(StringUtils.isNotEmpty(vchTplRate.getExp())) {
				EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
			}else {
				EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
			}
		}
	}

	private void receiveEntryMergeOption(ClosedCallBackEvent objEvent){
		String str= (String) objEvent.getReturnData();
		if (str!=null){
			// Null leaves both fields as they are; a blank string clears the option and its
			// description together.
			if(StringUtils.isBlank(str)){
				getModel().setValue("entrymergeoption", "");
				getModel().setValue("entrymergeoptiondesc", "");
			}else{
				VchTplEntryMergeOption op= SerializationUtils.fromJsonString(str, VchTplEntryMergeOption.class);
				getModel().setValue("entrymergeoption", str);
				getModel().setValue("entrymergeoptiondesc", op.toString());
			}
		}
	}
	
	private void receiveNewSortOption(ClosedCallBackEvent objEvent){
		String str= (String) objEvent.getReturnData();
		if (str!=null){
			if(StringUtils.isBlank(str)){
				getModel().setValue("newsortorder", "");
				getModel().setValue("newsortorderdesc", "");
			}else{
				VchTplEntryNewSortOption op= SerializationUtils.fromJsonString(str, VchTplEntryNewSortOption.class);
				getModel().setValue("newsortorder", str);
				getModel().setValue("newsortorderdesc", op.toString());
			}
		}
	}
	
	/**
	 * 现金流量
	 */
	private void receiveCashflow(ClosedCallBackEvent objEvent) {
		String returnStr = (String) objEvent.getReturnData();
		if (returnStr != null) {
			int row=getModel().getEntryCurrentRowIndex("vchentry");
			if(StringUtils.isBlank(returnStr)){
				getModel().setValue("cashflowvalue", "", row);
				getModel().setValue("cashflowdesc", "", row);
			}else {
				VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
				VchTplCashflow cashflow=SerializationUtils.fromJsonString(retData.getDataStr(), VchTplCashflow.class);
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);


				getModel().setValue("cashflowvalue", retData.getDataStr(),row);
				// The two new descriptions are joined with a comma, e.g. "A" and "B" give "A,B",
				// and "" and "B" give "B"; if both are empty, the older pair is joined the same
				// way.
				String str=StringUtils.isEmpty(cashflow.getNewconstdesc())?cashflow.getNewsuppcfitemdesc():
					(StringUtils.isEmpty(cashflow.getNewsuppcfitemdesc())?cashflow.getNewconstdesc():cashflow.getNewconstdesc()+","+cashflow.getNewsuppcfitemdesc());
				if (StringUtils.isEmpty(str))
				str=StringUtils.isEmpty(cashflow.getDescription())?cashflow.getSupdescription():
					(StringUtils.isEmpty(cashflow.getSupdescription())?cashflow.getDescription():cashflow.getDescription()+","+cashflow.getSupdescription());
				getModel().setValue("cashflowdesc", str,row);
				DynamicObject bill = (DynamicObject)getModel().getValue("fsourcebill");
				String entityNumber = bill == null ? null : bill.getString("number");
				// For the manual tally bill with expression "maincfitem" or "maincfitem.id"
				// (trimmed, any case), the main dimension text is filled in and locked; every
				// other case unlocks it.
				if("fr_manualtallybill".equalsIgnoreCase(entityNumber) && StringUtils.isNotEmpty(cashflow.getExp()) &&
						("maincfitem.id".equalsIgnoreCase(cashflow.getExp().trim()) || "maincfitem".equalsIgnoreCase(cashflow.getExp().trim()))) {
					getModel().setValue("mainfasstdesc", ResManager.loadKDString("自动获取主表核算维度", "VchTemplateEdit_100", "fi-ai-formplugin", new Object[0]),row);
					getView().setEnable(Boolean.valueOf(false), row, new String[] { "mainfasstdesc" });
				} else {
					getView().setEnable(Boolean.valueOf(true), row, new String[] { "mainfasstdesc" });
				}
				// The cache entry follows the shown description, so an empty description removes
				// the row's entry.
				if (StringUtils.isEmpty(str)) {
					EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
				} else {
					EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
				}
			}
		}
	}
	
	/**
	 * 计量单位
	 */
	private void receiveMeasureUnit(ClosedCallBackEvent objEvent) {
		String returnStr = (String) objEvent.getReturnData();
		// Null and "" are already excluded here, so the blank branch below runs only for
		// whitespace-only returns.
		if (StringUtils.isNotEmpty(returnStr)) {
			int row=getModel().getEntryCurrentRowIndex("vchentry");
			if(StringUtils.isBlank(returnStr)){
				getModel().setValue("measureunitvalue", "", row);
				getModel().setValue("measureunitdesc", "", row);
			}else{
				VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
				VchTplMeasureUnit vchMeasure = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplMeasureUnit.class);
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
				if(StringUtils.isNotEmpty(vchMeasure.getSourcefield())) {
					EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
				}else {
					EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
				}
				getModel().setValue("measureunitvalue", retData.getDataStr(),row);
				getModel().setValue("measureunitdesc", vchMeasure.getDescription(),row);
				
			}
		}
	}

	/**
	 * 辅助核算维度
	 */
	private void receiveDcSet(ClosedCallBackEvent objEvent) {
		if (objEvent.getReturnData() != null) {
			String returnStr = (String) objEvent.getReturnData();
			int row = getModel().getEntryCurrentRowIndex("vchentry");
			if (StringUtils.isBlank(returnStr)) {
				getModel().setValue("fdcvalue", "", row);
				getModel().setValue("fdcdesc", "", row);
			} else {
				VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
				

				VchTplDcs vchTempDcs = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplDcs.class);
				// No items clears both fields and removes the row's cache entry.
				if (vchTempDcs.getItems().size() == 0) {
					getModel().setValue("fdcvalue", "", row);
					getModel().setValue("fdcdesc", "", row);
					EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
				} else {
					StringBuilder sBuilder = new StringBuilder();

					// i counts only named items, so "/" falls between names and never before the
					// first; names "A", "", "B" give "A/B".
					int i = 0;
					for (VchTplDc vchTempDc : vchTempDcs.getItems()) {
						// 跳过没有维度名称的项
						if (StringUtils.isEmpty(vchTempDc.getDcName())) {
							continue;
						}
						if (i > 0) {
							sBuilder.append('/');
						}
						sBuilder.append(vchTempDc.getDcName());
						i++;
					}
					
					EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);

					getModel().setValue("fdcvalue", retData.getDataStr(), row);
					getModel().setValue("fdcdesc", sBuilder.toString(), row);
				}
			}
		}
	}
	
	
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		if("btnmodify".equals(key)) {
			// Expects "cache_pkvalue" and "openDate" in the page cache; Long.parseLong throws on a
			// missing value.
			Long pkValue = Long.parseLong((String) getPageCache().get("cache_pkvalue"));
			DynamicObject vchtem = QueryServiceHelper.queryOne("ai_vchtemplate", "modifytime,modifier.name modifier", new QFilter[]{new QFilter("id","=",pkValue)});
			Date lastModifyTime = vchtem.getDate("modifytime");
			Date openDate = SerializationUtils.fromJsonString(((String) getPageCache().get("openDate")), Date.class);
			String isOk = getPageCache().get("isOk");
			// The warning appears only when the template was saved after this page was opened and
			// "isOk" is still empty; cancelling the click keeps the btnmodify branch of itemClick
			// from running until the user answers the confirm handled under "EditIsOk".
			if(openDate.before(lastModifyTime) && StringUtils.isEmpty(isOk)) {
				String message = String.format(ResManager.loadKDString("用户“%1$s”已在“%2$s”时间修改了当前模板，请确认是否覆盖更新？",
						"VchTemplateEdit_110", "fi-ai-formplugin", new Object[0]),vchtem.getString("modifier"),lastModifyTime);
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("EditIsOk",this);
				getView().showConfirm(message,MessageBoxOptions.OKCancel,ConfirmTypes.Default,confirmCallBacks);
				evt.setCancel(true);
			}
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key=evt.getItemKey();
		if("btnnew".equalsIgnoreCase(key)) {
			newTemplate();
		}else if ("btnsave".equalsIgnoreCase(key)) {
			// Saving is blocked when relation bills exist and any entry row has a blank
			// belongsources.
			boolean checkMultiRelationBillBelongsources = checkMultiRelationBillBelongsources();
			//为false时说明有必填但没有填入所属分录的数据
			if(checkMultiRelationBillBelongsources == false) {
				checkErrorVchtemplateToSave(ResManager.loadKDString("分录行的分录所属不可为空。", "VchTemplateEdit_40", "fi-ai-formplugin", new Object[0]));
				return;
			}
			save();
			getView().returnDataToParent("123");
		}else if("previewvoucher".equals(key)) {
			VchTempletePreVoucher.selectForPreVoucher(this,"select_previewbill");
		}else if("btnclose".equals(key)) {
			// Removes the per-row keys "vch0" through "vch" plus the last row index, for the
			// current row count.
			int rowCount=getModel().getEntryRowCount("vchentry");
			while(rowCount>0) {
				getPageCache().remove("vch"+(rowCount-1));
				rowCount--;
			}
			String templeteId = getPageCache().get("templeteId");
			if(StringUtils.isNotBlank(templeteId)) {
				Long pkValue = Long.parseLong(templeteId);
				HashMap<String, String> map = MutexVchTempleteUtil.getPseron("ai_vchtemplete", pkValue);
				if(!map.isEmpty() && StringUtils.isNotBlank(map.get("id"))) {
					long modify_user = Long.parseLong(map.get("id"));
					long current_user = ContextUtil.getUserId();
					// Only the user who holds the lock releases it, so closing the page never
					// drops another user's lock.
					if(modify_user==current_user) {
						releaseLock(templeteId);
					}
				}
			}
		}else if("btnmodify".equals(key)) {
			boolean permission = checkPermission("4715a0df000000ac");
			if(!permission) {
				getView().showMessage(ResManager.loadKDString("当前用户没有修改权限。","VchTemplateEdit_86", "fi-ai-formplugin", new Object[0]));
				return;
			}
			//校验当前模板“修改”操作的数据规则权限
			permission = VchTempDataRulePermUtil.checkOptDataRule("4715a0df000000ac",new QFilter[] {
				    new QFilter("id","=",Long.parseLong(getPageCache().get("templeteId")))});
			if(!permission) {
				getView().showErrorNotification(ResManager.loadKDString("您没有当前[凭证模板]的[修改]操作的数据规则权限，请联系管理员。", "VchTemplateEdit_43", "fi-ai-formplugin", new Object[0]));
				return ;
			}
			String useOrgIDStr = getPageCache().get("orgfilter");
			if(!StringUtils.isNotBlank(useOrgIDStr)) {
				getView().showTipNotification(String.format(ResManager.loadKDString("请在凭证模板列表页面选择核算组织。","VchTemplateEdit_88", "fi-ai-formplugin", new Object[0])));
				return;
			}
			Long useOrgID = Long.parseLong(useOrgIDStr);
			DynamicObject orgObject = (DynamicObject) this.getModel().getValue("createorg");
			if(orgObject!=null) {
				Long createOrg = orgObject.getLong("id");
				// Only the low 32 bits of the two org ids are compared.
				if(useOrgID.intValue() != createOrg.intValue()) {
					getView().showTipNotification(String.format(
							ResManager.loadKDString("不能修改非本组织创建的数据。","VchTemplateEdit_87", "fi-ai-formplugin", new Object[0])
						));
					return;
				}	
			}
			String templeteId = getPageCache().get("templeteId");
			if(StringUtils.isNotBlank(templeteId)) {
				Long pkValue = Long.parseLong(templeteId);
				Set<Long> lockIDs = new HashSet<>();
				try{
					Set<Long> set = new HashSet<>(1);
					set.add(pkValue);
					// A non-empty result means the lock was taken, and only then does the page
					// switch from modify to save.
					lockIDs = MutexVchTempleteUtil.requireMutex("ai_vchtemplete", set, 60);
					//lock操作
					if(!lockIDs.isEmpty()){
						//隐藏修改按钮
						getView().setVisible(Boolean.FALSE, new String[] { "btnmodify" });
						//显示保存按钮
						getView().setVisible(Boolean.TRUE, new String[] {"btnsave" });
					}else {
						HashMap<String, String> map = MutexVchTempleteUtil.getPseron("ai_vchtemplete", pkValue);
						// The holder's name is shown as empty when no lock holder is recorded.
						String name = map.isEmpty()?"":map.get("name");
						getView().showConfirm(String.format(ResManager.loadKDString("“%s”正在编辑，请稍后重试或联系系统管理员。","VchTemplateEdit_89", "fi-ai-formplugin", new Object[0]), name),MessageBoxOptions.OK);
					}
				}catch (Exception e) {
					try(TXHandle x=TX.requiresNew()){
						try {
							MutexVchTempleteUtil.batchRelease("ai_vchtemplete", lockIDs);
						} catch (Throwable t) {
							x.markRollback();
						}
					}
				}
			}
		}
	}
	
	
	
	/**
	 * 关联凭证单据时，判断关联单据所属分录是否有值
	 * true -> 没有关联凭证单据 或 所有关联凭证单据的所属分录有值
	 * 
	 * false -> 至少有一个关联凭证单据的所属分录无值
	 * 
	 */
	private boolean checkMultiRelationBillBelongsources() {
		Object relationbills = this.getModel().getValue("relationbills");
		// The result stays true when there are no relation bills; one blank row makes it false.
		Boolean check = true;
		if(relationbills !=null)
		{
			DynamicObjectCollection rb = (DynamicObjectCollection)relationbills;
			if(!rb.isEmpty())
			{
				DynamicObjectCollection colls = this.getModel().getEntryEntity("vchentry");
				for(DynamicObject col:colls)
				{
					if(StringUtils.isBlank((Object)col.get("belongsources")))
					{
						//执行保存时，如果至少有一个关联凭证单据没有指定所属分录，则提示错误
						check=false;
					}
				}
			}
		}
		return check;
	}
	
	/**
	 * 校验分录币种并设置对应的汇率
	 * @param data
	 */
	private void checkEntryData(ChangeData data)//校验分录数据是否正确
	{
		DynamicObject bill = (DynamicObject)this.getModel().getValue("fsourcebill");
		String entitynumber=bill==null?null:bill.getString("number");
		int rowIndex=getModel().getEntryCurrentRowIndex("vchentry");
		// For row 2 this gives "vchentry-foricurrency2".
		String currentFormId = "vchentry-" + "foricurrency" + rowIndex;
		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
		String cacheValue = getPageCache().get(cacheKey);
		//1、校验填写的数据是否正确，例如填写的是付款单，但是实际引用的数据源是收款单
		//2、校验此行填写的数据是否和其他行的引用重复，有的数据源如过账日期只能引用一次，如果第一行的过账日期引用了核算期末，第二行的就只允许引用其他
		Object input = getModel().getValue("foricurrency");
		VchReturnData returnData=EntityFieldUtil.validateDiffEntry(input, currentFormId, entitynumber,cacheValue);
		if(!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage()))
		{
			// The old value is restored inside beginInit/endInit so the restore is written as
			// initialization rather than as a new user change.
			this.getModel().beginInit();
			this.getModel().setValue("foricurrency",data.getOldValue());	
			this.getModel().endInit();
			this.getView().showTipNotification(returnData.getMessage());
		}
		// Book currency gets a fixed rate "1" whose description is the integer 1; any other
		// currency gets "@autoCal" labelled as the book default rate.
		if("@bookCurrencyID".equals(data.getNewValue())) {
			VchTplRate rate = new VchTplRate();
			rate.setSourcetype("fix");
			rate.setFix("1");
			rate.setName("1");
			getModel().setValue("fratedesc",(Object)Integer.valueOf(1),data.getRowIndex());
			getModel().setValue("fratenew", SerializationUtils.toJsonString(rate),data.getRowIndex());
		}else {
			String desc = ResManager.loadKDString("账簿默认汇率", "VchTemplateEdit_8", "fi-ai-formplugin", new Object[0]);
			VchTplRate rate = new VchTplRate();
			rate.setSourcetype("fix");
			rate.setFix("@autoCal");
			rate.setName(desc);
			getModel().setValue("fratedesc",desc,data.getRowIndex());
			getModel().setValue("fratenew", SerializationUtils.toJsonString(rate),data.getRowIndex());
		}
	}
	
}
