package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.fi.entity.property.BookdateProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.accsys.AccountBookInfo;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.ai.util.VchtemplateGetDataUtil;

/**
 * @Description:生成凭证类基础资料表单
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

	private Set<String> filterOperations() {
		// The 23 operation keys; adding more needs no capacity change, since the set simply grows.
		Set<String> filterMap = new HashSet<String>(23);
		filterMap.add("new");
		filterMap.add("modify");
		filterMap.add("delete");
		filterMap.add("save");
		filterMap.add("close");
		filterMap.add("option");
		filterMap.add("print");
		filterMap.add("submitandnew");
		filterMap.add("view");
		filterMap.add("printsetting");
		filterMap.add("refresh");
		filterMap.add("copy");
		filterMap.add("assign");
		filterMap.add("import");
		filterMap.add("export");
		filterMap.add("track");
		filterMap.add("voucher");
		filterMap.add("push");
		filterMap.add("unsubmit");
		filterMap.add("unaudit");
		filterMap.add("invalid");
		filterMap.add("unverify");
		filterMap.add("unsettle");
		return filterMap;
	}

	/**
	 * 凭证模板表头核算组织下拉列表赋值
	 * 
	 * @param srcMainET
	 */
	private void fillAcctOrgItems(MainEntityType srcMainET) {
		Set<String> entityIds = new HashSet<String>();
		entityIds.add("bos_org");
		entityIds.add("bos_adminorg");
		entityIds.add("bos_costcenter");
		List<ComboItem> items = null;

		IDataModel model = getModel();
		((Boolean) model.getValue("isevent")).booleanValue();
		items = DapUtil.buildPropComboItems(entityIds, srcMainET, false, true, false);
		DapUtil.removeItemClassPropComboItem(items, srcMainET);
		// With no main-org match the second item is the default; the loop has no break, so if
		// several items equal mainOrg the last one wins.
		int defComboIndex = 1;
		String mainOrg = srcMainET.getMainOrg();
		if (mainOrg != null) {
			for (int i = 0; i < items.size(); i++) {
				ComboItem item = items.get(i);
				if (mainOrg.equals(item.getValue())) {
					defComboIndex = i;
				}
			}
		}
		ComboEdit fieldEditor = (ComboEdit) getView().getControl("facctorgid");
		fieldEditor.setComboItems(items);
		// The default is applied only while the field is empty, so a saved choice is kept, and the
		// size check skips it when fewer items exist than the default index needs.
		if (getModel().getValue("facctorgid") == null && items.size() > defComboIndex) {
			fieldEditor.selectedStore(items.get(defComboIndex));
			getModel().setValue("facctorgid", items.get(defComboIndex).getValue());
		}
	}

	/**
	 * 凭证模板表头凭证日期下拉列表赋值
	 * 
	 * @param srcMainET
	 */
	private void fillVchDateItems(MainEntityType srcMainET) {
		List<ComboItem> items = new ArrayList<ComboItem>();
		String currLCId = Lang.get().toString();
		ComboItem blankItem = new ComboItem();
		// The blank first item with empty value lets either date field be left unset.
		blankItem.setValue("");
		blankItem.setCaption(new LocaleString());
		items.add(blankItem);
		if (srcMainET != null) {
			for (IDataEntityProperty prop : srcMainET.getProperties()) {
				if (prop instanceof BookdateProp) {
					BookdateProp bookdateProp = (BookdateProp) prop;
					// This is checked before the DateTimeProp filter, so the booking-date name is
					// cached even if that property is later skipped; with several such properties
					// the last one wins.
					getPageCache().put("bookdate", bookdateProp.getName());
				}
				if (!(prop instanceof DateTimeProp)) {
					continue;
				}
				if (StringUtils.isEmpty(prop.getAlias())) {
					continue;
				}
				DateTimeProp dateProp = (DateTimeProp) prop;
				// Properties whose time-zone conversion type is 2 are not offered as voucher or
				// business dates.
				if (dateProp.getTimeZoneTransType() == 2) {
					continue;
				}
				ComboItem item = new ComboItem();
				item.setValue(dateProp.getName());
				dateProp.getClientType();
				item.setCaption(new LocaleString(currLCId, VchtemplateGetDataUtil.buildPropCaption(dateProp)));
				items.add(item);
			}
			// 追加两个特殊日期选项
			ComboItem item = new ComboItem();
			item.setValue("newdate");
			item.setCaption(new LocaleString(currLCId, VchExpireDate.newDateAlias()));
			items.add(item);
			ComboItem item1 = new ComboItem();
			item1.setValue("lastdate");
			item1.setCaption(new LocaleString(currLCId, VchExpireDate.lastDateAlias()));
			items.add(item1);

		}
		ComboEdit fieldEditor = (ComboEdit) getView().getControl("fvoucherdate");
		fieldEditor.setComboItems(items);
		ComboEdit bizDateEditor = (ComboEdit) getView().getControl("fbizDate");
		// Both date controls get the same list instance, so they always offer identical choices.
		bizDateEditor.setComboItems(items);
	}

	/**
	 * 凭证模板表头附件数量下拉列表赋值
	 * 
	 * @param srcMainET
	 */
	private void fillAttachmentItems(MainEntityType srcMainET) {
		List<ComboItem> items = new ArrayList<ComboItem>();
		Lang.get().toString();
		ComboItem blankItem = new ComboItem();
		// Stored values are "bill", "auto", "billauto", the entity-specific items, then the
		// literal "1", in that order.
		blankItem.setValue("bill");
		blankItem.setCaption(
				new LocaleString(ResManager.loadKDString("单据数", "VchTemplateEdit_33", "fi-ai-formplugin", new Object[0])));
		items.add(blankItem);

		ComboItem blankItem1 = new ComboItem();
		blankItem1.setValue("auto");
		blankItem1.setCaption(
				new LocaleString(ResManager.loadKDString("单据附件数", "VchTemplateEdit_34", "fi-ai-formplugin", new Object[0])));
		items.add(blankItem1);

		ComboItem blankItem2 = new ComboItem();
		blankItem2.setValue("billauto");
		blankItem2.setCaption(new LocaleString(
				ResManager.loadKDString("单据数+单据附件数", "VchTemplateEdit_35", "fi-ai-formplugin", new Object[0])));
		items.add(blankItem2);

		// May be null; it is passed on unboxed to getAttachmentItem.
		Boolean value = (Boolean) getModel().getValue("isevent");

		items.addAll(VchtemplateGetDataUtil.getAttachmentItem(srcMainET, value));

		ComboItem blankItem3 = new ComboItem();
		blankItem3.setValue("1");
		blankItem3.setCaption(new LocaleString("1"));
		items.add(blankItem3);

		ComboEdit fieldEditor = (ComboEdit) getView().getControl("attachment");
		fieldEditor.setComboItems(items);

	}

	/**
	 * 凭证模板表头原币币别下拉列表赋值
	 * 
	 * @param srcMainET
	 */
	private void fillCurrencyItems(MainEntityType srcMainET) {
		List<ComboItem> items = new ArrayList<ComboItem>();
		ComboItem blankItem = new ComboItem();
		blankItem.setValue("");
		blankItem.setCaption(new LocaleString());
		items.add(blankItem);

		ComboItem acctBookItem = new ComboItem();
		// "@bookCurrencyID" is a marker value for the book currency, not a field name, so it must
		// not collide with any field key.
		acctBookItem.setValue("@bookCurrencyID");
		acctBookItem
				.setCaption(new LocaleString(Lang.get().toString(), ResManager.loadKDString("记账本位币", "VchTemplateEdit_21", "fi-ai-formplugin", new Object[0])));
		items.add(acctBookItem);

		String billtype = (String) getModel().getValue("fsourcebill_id");
		// 原始单据上存在的币别信息
		items.addAll(VchtemplateGetDataUtil.getCurrencyItem(MetadataServiceHelper.getDataEntityType(billtype)));
		Object value = getModel().getValue("relationsource_id");
		// 关联单据上存在的币别信息
		if (value != null && !"".equals(value)) {
			// No duplicate filtering is done, so an entity listed both here and in relationbills
			// contributes its items twice.
			items.addAll(VchtemplateGetDataUtil.getCurrencyItem(MetadataServiceHelper.getDataEntityType(value + "")));
		}
		// 关联单据集合上存在的币别信息
		DynamicObjectCollection relats = (DynamicObjectCollection) getModel().getValue("relationbills");
		// The gl_voucher currency fields are offered only when at least one related bill is
		// listed, and the collection is assumed non-null.
		if (!relats.isEmpty()) {
			for (DynamicObject rl : relats) {
				DynamicObject relbill = rl.getDynamicObject("fbasedataid");
				if (relbill != null) {
					items.addAll(VchtemplateGetDataUtil.getCurrencyItem(MetadataServiceHelper.getDataEntityType(relbill.getString("id"))));
				}
			}

			// 凭证单据上存在的币别信息
			items.addAll(VchtemplateGetDataUtil.getCurrencyItem(MetadataServiceHelper.getDataEntityType("gl_voucher")));
		}
		ComboEdit fieldEditor = (ComboEdit) getView().getControl("foricurrency");
		fieldEditor.setComboItems(items);
	}

	/**
	 * 凭证模板表头记账汇率下拉列表赋值
	 * 
	 * @param srcMainET
	 */
	private void fillCyRateItems(MainEntityType srcMainET) {
		List<ComboItem> items = new ArrayList<ComboItem>();
		ComboItem item1 = new ComboItem();
		item1.setValue("1");
		item1.setCaption(new LocaleString(Lang.get().toString(), "1"));
		items.add(item1);

		ComboItem autoCalItem = new ComboItem();
		// "@autoCal" is a marker value for the book's default rate; "1" above is a literal fixed
		// rate.
		autoCalItem.setValue("@autoCal");
		autoCalItem.setCaption(new LocaleString(Lang.get().toString(),
				ResManager.loadKDString("账簿默认汇率", "VchTemplateEdit_8", "fi-ai-formplugin", new Object[0])));
		items.add(autoCalItem);

		items.addAll(VchtemplateGetDataUtil.getCurrencyItem(srcMainET));
		Object value = getModel().getValue("relationsource_id");
		if (value != null && !"".equals(value)) {
			items.addAll(VchtemplateGetDataUtil.getRateItem(MetadataServiceHelper.getDataEntityType(value + "")));
		}
		DynamicObjectCollection relats = (DynamicObjectCollection) getModel().getValue("relationbills");
		if (!relats.isEmpty()) {
			for (DynamicObject rl : relats) {
				DynamicObject relbill = rl.getDynamicObject("fbasedataid");
				if (relbill != null) {
					items.addAll(VchtemplateGetDataUtil.getRateItem(MetadataServiceHelper.getDataEntityType(relbill.getString("id"))));
				}
			}
		}
		ComboEdit fieldEditor = (ComboEdit) getView().getControl("frate");
		fieldEditor.setComboItems(items);
	}

	private TreeNode fillFields(MainEntityType srcMainET, String key, ExpressionType type, boolean readChildEntity,
			Class<?> cls) {
		// A null entity blanks the cache entry for this key and returns null; a non-null entity
		// returns the tree without writing the cache.
		if (srcMainET == null) {
			getPageCache().put(key, "");
			return null;
		}
		EntityFieldTreeOption option = EntityFieldTreeOption.create();
		option.setEntityType(srcMainET);
		option.setReadEntryEntity(readChildEntity);
		option.setExprType(type);
		option.setFieldType(cls);
		EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
		TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
		return tree;
	}

	/**
	 * @Description: 组效设置
	 * @return void
	 */
	private void showVchGroupSet() {
		FormShowParameter showParameter = getFormShowParameter();
		showParameter.setFormId("ai_vchgroupset");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 组效设置信息
		String vchGroupJson = (String) getModel().getValue("fvchtype");
		showParameter.setCustomParam("vchgroupset", vchGroupJson);
		showParameter.setCustomParam("treenodes", getPageCache().get("fbillfiltercontext"));

		String id = readSourceBill();
		String isEvent = getPageCache().get("event");
		setShowParameter(showParameter, isEvent, id, null);

		DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
		if (null != createorg) {
			showParameter.setCustomParam("orgid", createorg.getPkValue());
		}

		// Slot -2 holds the cached field data for the group settings header.
		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -2);
		showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
		showParameter.setCustomParam("ai_button_key", "ai_expression-fvchtypedesc");
		// The callback id "fvchtypedesc" is what routes the close event back to
		// receiveVchGroupSet.
		CloseCallBack closeCallBack = new CloseCallBack(this, "fvchtypedesc");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	/**
	 * @Description: 组效设置数据返回
	 * @param closedCallBackEvent
	 * @return void
	 */
	private void receiveVchGroupSet(ClosedCallBackEvent closedCallBackEvent) {
		// Null return data leaves the fields untouched, while an empty or blank string clears
		// them.
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			if (StringUtils.isBlank(returnStr)) {
				getModel().setValue("fvchtype", "");
				getModel().setValue("fvchtypedesc", "");
			} else {
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr,
						VchReturnData.class);
				VchTplVoucherTypes vchTempGrps = (VchTplVoucherTypes) SerializationUtils
						.fromJsonString(retData.getDataStr(), VchTplVoucherTypes.class);
				// This key must equal the one built in showVchGroupSet (slot -2); header
				// conditions use -3 and entry rows use their row index, so the slots never
				// collide.
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -2);
				// An empty group list clears both fields and the cached field data for slot -2,
				// matching the blank-return case.
				if (vchTempGrps.getItems().size() == 0) {
					getModel().setValue("fvchtype", "");
					getModel().setValue("fvchtypedesc", "");
					EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
				} else {
					StringBuilder sBuilder = new StringBuilder();
					int i = 0;
					for (VchTplVoucherType vchTempGrp : vchTempGrps.getItems()) {
						// Groups without a name are skipped and '/' goes only between named ones,
						// e.g. names A, none, B give "A/B".
						if (null == vchTempGrp.getVchGrpName() || vchTempGrp.getVchGrpName().size() == 0) {
							continue;
						}

						if (i > 0) {
							sBuilder.append('/');
						}

						sBuilder.append(vchTempGrp.getVchGrpName().getLocaleValue());
						i++;
					}

					EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);

					getModel().setValue("fvchtype", retData.getDataStr());
					getModel().setValue("fvchtypedesc", sBuilder.toString());
				}

			}
		}
	}

	/**
	 * @Description: 打开公式条件配置设置
	 * @param entityKey 单据体的key
	 * @param sourceCtrlKey 控件key
	 * @param fieldNodes 字段
	 * @return void
	 */
	private void showConditionForm(String entityKey, String sourceCtrlKey, String fieldNodes) {
		FormShowParameter showParameter = getFormShowParameter();

		showParameter.setFormId("ai_condition");
		String conditionJson;
		String cacheKey;
		String isEvent = "";
		if (entityKey != null) {
			int rowIndex = getModel().getEntryCurrentRowIndex(entityKey);
			conditionJson = (String) getModel().getValue(sourceCtrlKey, rowIndex);
			cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
			String stringId = getCurrentryRowEntityName(rowIndex);
			String id = readSourceBill();
			isEvent = getPageCache().get("event");
			// A row bound to a different entity than the source bill opens the dialog against that
			// row's entity, otherwise against the source bill.
			if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
				setShowParameter(showParameter, isEvent, id, null);
			} else {
				setShowParameter(showParameter, isEvent, stringId, null);
			}
		} else {
			conditionJson = (String) getModel().getValue(sourceCtrlKey);
			// Header-level conditions share cache slot -3; entry-level conditions use their row
			// index.
			cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -3);
			String id = readSourceBill();
			isEvent = getPageCache().get("event");
			setShowParameter(showParameter, isEvent, id, null);
		}

		showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
		showParameter.setCustomParam("ai_button_key", "ai_condition-" + sourceCtrlKey);
		showParameter.getCustomParams().put("formula", conditionJson);
		// The dialog is customised for "event" only when the page cache holds a non-blank event
		// value, otherwise for "bill".
		customiseXML(getPageCache(), showParameter, StringUtils.isNotBlank(isEvent) ? "event" : "bill");
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * @Description: 条件取值设置数据返回
	 * @param closedCallBackEvent
	 * @param entityKey
	 * @param filterFldKey
	 * @param descFldKey
	 * @return void
	 */
	private void receiveDataScopeSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String filterFldKey,
			String descFldKey) {
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			// This writes to whichever entry row is current when the dialog closes, which must be
			// the row that opened it.
			int row = getModel().getEntryCurrentRowIndex(entityKey);
			if (StringUtils.isBlank(returnStr)) {
				getModel().setValue(filterFldKey, "", row);
				getModel().setValue(descFldKey, "", row);
			} else {
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr,
						VchReturnData.class);
				VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(retData.getDataStr(),
						VchTplExpression.class);
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
				getModel().setValue(filterFldKey, retData.getDataStr(), row);
				String dsp = filterObj.getDescription().toString();
				// A blank description falls back to the translated expression text, e.g. for a
				// condition with no caption.
				if (StringUtils.isBlank(dsp)) {
					dsp = filterObj.getExprTran();
				}
				List<SimpleFilterRow> rows = filterObj.getFilterCondition().getFilterRow();
				// The expression is still stored in the field when it has no filter rows; only the
				// cached field data is cleared.
				if (rows == null || rows.isEmpty()) {
					EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
				} else {
					EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
				}

				getModel().setValue(descFldKey, dsp, row);
			}
		}

	}

	/**
	 * @Description: 打开科目配置设置
	 * @return void
	 */
	private void showAcctsSetForm() {
		FormShowParameter showParameter = getFormShowParameter();

		showParameter.setFormId("ai_vchacct");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 当前分录行
		int rowIndex = getModel().getEntryCurrentRowIndex("vchentry");
		// 还原界面的值
		String acctsJson = (String) getModel().getValue("faccounts", rowIndex);
		acctsJson = (String) getModel().getValue("faccounts", rowIndex);
		showParameter.setCustomParam("vchaccounts", acctsJson);
		// 核算组织
		Long orgId = getCreateOrgId();
		// getCreateOrgId must return non-null, since toString is called on it before the dialog
		// opens.
		getPageCache().put("orgid", orgId.toString());
		showParameter.setCustomParam("orgid", orgId);
		// 账簿类型
		long bookTypeID = 0;
		showParameter.setCustomParam("booktypeid", bookTypeID);
		// 凭证单据或事件类型
		boolean isEvent = (boolean) getModel().getValue("isevent");
		if (isEvent) {
			// The event class or source bill must be chosen first; an empty value throws
			// NullPointerException here.
			showParameter.setCustomParam("obj", ((DynamicObject) getModel().getValue("eventclass")).getPkValue().toString());
		} else {
			showParameter.setCustomParam("obj", ((DynamicObject) getModel().getValue("fsourcebill")).getPkValue().toString());
		}
		showParameter.setCustomParam("isevent", isEvent);

		// The account table is looked up in order: the template's own, the accounting system's
		// book for the org, then every book of the org.
		long acctTabId = getAcctTableId();
		if (acctTabId == 0) {
			// 从核算体系取账簿的科目表
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeID);
			if (book != null) {
				acctTabId = book.getAccountTableId();
			}

			if (acctTabId == 0) {
				// 根据组织查询账簿的科目表，支持多个科目表
				DynamicObjectCollection dyns = QueryServiceHelper.query("gl_accountbook", "accounttable.id id",
						new QFilter("org", "=", orgId).toArray());
				List<Long> list = new ArrayList<>();
				for (DynamicObject dyn : dyns) {
					list.add(dyn.getLong("id"));
				}
				showParameter.setCustomParam("accttablelist", SerializationUtils.toJsonString(list));
			}
		}
		// Still 0 means no single table was found; a tip is shown and the dialog is not opened.
		if (acctTabId == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择科目表。", "VchTemplateEdit_27", "fi-ai-formplugin", new Object[0]));
			return;
		}
		showParameter.setCustomParam("accttableid", acctTabId);
		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
		showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
		showParameter.setCustomParam("ai_button_key", "ai_vchacct-faccountdesc");
		showParameter.setCustomParam("ai_row_index", rowIndex);
		showParameter.setCustomParam("treenodes", getFieldBySrcType("fdcvalue"));
		String id = readSourceBill();
		String stringId = getCurrentryRowEntityName(rowIndex);
		String event = getPageCache().get("event");
		// Removing "event" from the page cache here means a later showVchGroupSet or
		// showConditionForm in the same page reads it as blank until something puts it back, so
		// those dialogs then get the non-event setup.
		if (StringUtils.isNotBlank(event)) {
			showParameter.setCustomParam("event", event);
			getPageCache().remove("event");
		}

		// The row's own entity is used only when it is set and differs from the source bill.
		if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
			showParameter.setCustomParam("build", id);
		} else {
			showParameter.setCustomParam("build", stringId);
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "faccountdesc");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

}
