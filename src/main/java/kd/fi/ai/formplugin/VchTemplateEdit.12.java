package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * Edit plugin for voucher templates. It filters F7 lists and writes back results from the account,
 * assist and expression dialogs into the entry or header fields. Related return data is kept in
 * the page cache.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {
	/**
	 * 科目设置返回值处理
	 */
	private void receiveAcctsSet(ClosedCallBackEvent closedCallBackEvent) {
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			IDataModel model = this.getModel();
			int row = model.getEntryCurrentRowIndex("vchentry");
			if (StringUtils.isBlank(returnStr)) {
				model.setValue("faccounts", "", row);
				model.setValue("faccountdesc", "", row);
			} else {
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr,
						VchReturnData.class);
				VchTplAccts vchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(retData.getDataStr(),
						VchTplAccts.class);
				// Cached return data is keyed per entry row. Header dialogs use negative
				// pseudo-rows (-1, -3, -4) so they never share a key with an entry row.
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
				// 获取分录所有多核算维度属性名称(全路径)值,用于核算维度反填
				HashMap<String, String> map = new HashMap<String, String>(2);
				Set<String> allAsstTypeID = new HashSet<String>();
				String sourceType = vchTempAccts.getSourcetype();
				// For condition-expression accounts, the dimension ids of this row are stored
				// under "vch" plus the row index. Rows added later read that key to find rows
				// above with matching dimensions.
				if ("conditionexp".equalsIgnoreCase(sourceType)) {
					allAsstTypeID = updateAsstTypeId(vchTempAccts, "0");
					this.getPageCache().put("vch" + row, SerializationUtils.toJsonString(allAsstTypeID));
				}

				// An empty account name clears both fields and drops the cached return data, even
				// though dataStr itself was parsed.
				if ("".equals(vchTempAccts.getAcctName())) {
					model.setValue("faccounts", "", row);
					model.setValue("faccountdesc", "", row);
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
				} else {
					model.setValue("faccounts", retData.getDataStr(), row);
					String acctName = vchTempAccts.getAcctName();
					model.setValue("faccountdesc", acctName, row);
					EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
					if (!StringUtils.isEmpty(acctName)) {
						acctName = acctName.trim();
						// indexOf(...) == 0 on the trimmed name means the name must start with one
						// of these calls; a call appearing later in the text does not count. When
						// it matches, both assist fields of this row are cleared and locked.
						boolean asstDescDisabled = acctName.indexOf("GetSourceBillVCPropertyValue(") == 0
								|| acctName.indexOf("GetSourceBillPropertyValue(") == 0;
						this.getView().setEnable(!asstDescDisabled, row, new String[] { "fasstdesc", "fassts" });
						if (asstDescDisabled) {
							model.setValue("fasstdesc", "", row);
							model.setValue("fassts", "", row);
						}
					}
					// 手工记账单公式模板,设置多核算项描述提示信息
					DynamicObject bill = (DynamicObject) getModel().getValue("fsourcebill");
					String entityNumber = (bill == null ? null : bill.getString("number"));
					// Only a manual tally bill whose expression is exactly account or account.id
					// (trimmed, any case) gets the localized hint and a locked description. This
					// runs after the lock above, so for fasstdesc its result is the one that
					// holds.
					if ("fr_manualtallybill".equalsIgnoreCase(entityNumber)
							&& StringUtils.isNotEmpty(vchTempAccts.getExp())
							&& ("account.id".equalsIgnoreCase(vchTempAccts.getExp().trim()) || "account"
									.equalsIgnoreCase(vchTempAccts.getExp().trim()))) {
						String msg = ResManager.loadKDString("自动获取科目核算维度", "VchTemplateEdit_99", "fi-ai-formplugin");
						model.setValue("fasstdesc", msg, row);
						this.getView().setEnable(false, row, new String[] { "fasstdesc" });
					} else{
						this.getView().setEnable(true, row, new String[] { "fasstdesc" });
					}

					// The flag is read and removed at once, so it affects only this one callback.
					String isAdd = this.getPageCache().get("isAdd");
					this.getPageCache().remove("isAdd");
					String newFasstdesc = "";
					String newFassts = "";
					VchTplAsst newVchTplAsst = new VchTplAsst();
					List<AbstractVchTplItemMap> newVchLists = new ArrayList<AbstractVchTplItemMap>(16);
					List<VchTplAsstDimFactorSource> newVchSourceLists = new ArrayList<VchTplAsstDimFactorSource>(16);

					// Editing an existing row with a condition expression: the previous assist
					// value comes from the page cache and is removed after reading. It is then
					// refilled against the current dimension set.
					if ("conditionexp".equalsIgnoreCase(sourceType) && !"true".equals(isAdd)) {
						String fassts = (String) this.getPageCache().get("fassts");
						this.getPageCache().remove("fassts");
						if (allAsstTypeID != null && allAsstTypeID.size() > 0 && StringUtils.isNotBlank(fassts)) {
							VchTplAsst vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(fassts,
									VchTplAsst.class);
							map = fillFieldAsst(allAsstTypeID, vchTplAsst, newFasstdesc, newFassts, newVchLists,
									newVchSourceLists, newVchTplAsst);
						}
						// map starts empty, so the fields change only when fillFieldAsst ran and
						// returned entries. The description is cut at its last "/", for example
						// "Dept/Customer/" becomes "Dept/Customer".
						if (map.size() > 0) {
							newFasstdesc = map.get("fasstdesc");
							newFassts = map.get("fassts");
							this.getModel().setValue("fassts", newFassts, row);
							if (StringUtils.isNotBlank(newFasstdesc)) {
								this.getModel().setValue("fasstdesc",
										newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
							}
						}
					} else if (row > 0 && "conditionexp".equalsIgnoreCase(sourceType) && "true".equals(isAdd)) {
						// 新增行:从上方分录中取相同核算维度反填
						for (int i = row - 1; i >= 0 && allAsstTypeID.size() != 0; i--) {
							if (i == row) {
								this.getModel().setValue("fasstdesc", "", row);
							}
							String allAsstTypeIDCache = this.getPageCache().get("vch" + i);
							if (StringUtils.isNotBlank(allAsstTypeIDCache)) {
								Set<String> allAsstTypeIDSet = (Set<String>) SerializationUtils
										.fromJsonString(allAsstTypeIDCache, Set.class);
								if (allAsstTypeIDSet != null && allAsstTypeIDSet.size() > 0) {
									String fassts = (String) model.getValue("fassts", i);
									if (StringUtils.isNotBlank(fassts)) {
										VchTplAsst vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(fassts,
												VchTplAsst.class);
										Set<String> result = new HashSet<String>();
										result.addAll(allAsstTypeID);
										result.retainAll(allAsstTypeIDSet);
										map = fillFieldAsst(result, vchTplAsst, newFasstdesc, newFassts, newVchLists,
												newVchSourceLists, newVchTplAsst);
										allAsstTypeID.removeAll(result);
										if (map.size() > 0) {
											newFasstdesc = map.get("fasstdesc");
											newFassts = map.get("fassts");
											this.getModel().setValue("fassts", newFassts, row);
											if (StringUtils.isNotBlank(newFasstdesc)) {
												this.getModel().setValue("fasstdesc",
														newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
											}
										}
									}
								}
							}
						}
					} else {
						// A mapping source leaves the assist fields as they are. Any other source
						// clears them, except on a manual tally bill.
						if ("mapping".equalsIgnoreCase(sourceType)) {
							return;
						}
						if (!"fr_manualtallybill".equalsIgnoreCase(entityNumber)) {
							this.getModel().setValue("fassts", "", row);
							this.getModel().setValue("fasstdesc", "", row);
						}
					}
				}
			}
		}
	}


	/**
	 * 核算项目赋值
	 */
	private void receiveAsstsSet(ClosedCallBackEvent closedCallBackEvent) {
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			int row = this.getModel().getEntryCurrentRowIndex("vchentry");
			if (StringUtils.isBlank(returnStr)) {
				this.getModel().setValue("fassts", "", row);
				this.getModel().setValue("fasstdesc", "", row);
			} else {
				VchReturnData retData = (VchReturnData) SerializationUtils
						.fromJsonString(returnStr, VchReturnData.class);
				VchTplAsst vchTempAsst = (VchTplAsst) SerializationUtils.fromJsonString(retData.getDataStr(),
						VchTplAsst.class);
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
				// An empty item-class map counts as no assist setting, so both fields are cleared
				// along with the cache.
				if (vchTempAsst.getItemClassMaps().isEmpty()) {
					this.getModel().setValue("fassts", "", row);
					this.getModel().setValue("fasstdesc", "", row);
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
				} else {
					this.getModel().setValue("fassts", retData.getDataStr(), row);
					this.getModel().setValue("fasstdesc", vchTempAsst.getDesc(), row);
					EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
				}
			}
		}
	}
	/**
	 * 公式或条件表达式弹出表单设置(分录)
	 *
	 * @param entityKey 分录
	 * @param expressionFldKey 表达式
	 * @param descFldKey 描述
	 * @param fieldNodes 字段节点
	 */
	private void showExpressionSetForm(String entityKey, String expressionFldKey, String descFldKey,
									   String fieldNodes) {
		FormShowParameter showParameter = this.getFormShowParameter();
		showParameter.setFormId("ai_expression");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 获取表达式与描述
		int rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
		String expression = (String) this.getModel().getValue(expressionFldKey, rowIndex);
		String descFldValue = (String) this.getModel().getValue(descFldKey, rowIndex);
		VchTplExpression exprObj = new VchTplExpression();
		exprObj.setExprType(ExpressionType.Formula);
		exprObj.setExpression(expression);
		LocaleString description = new LocaleString(" ");
		description.put(Lang.defaultLang().toString(), descFldValue);
		exprObj.setDescription(description);
		String filterJson = SerializationUtils.toJsonString(exprObj);
		// 传递缓存键
		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
		showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
		// The close callback is keyed by descFldKey, so the closed handler can route the result
		// back to the same field.
		showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);
		showParameter.setCustomParam("expression", filterJson);
		// 当前分录对应的实体
		String stringId = getCurrentryRowEntityName(rowIndex);
		//设置source对象
		String id = this.readSourceBill();
		String isEvent = this.getPageCache().get("event");
		// The entity of the current row takes precedence when it differs from the source bill. A
		// blank or identical value falls back to the source bill.
		if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
			this.setShowParameter(showParameter, isEvent, id, null);
		} else {
			this.setShowParameter(showParameter, isEvent, stringId, null);
		}
		// 定制xml
		customiseXML(this.getPageCache(), showParameter, (StringUtils.isNotBlank(isEvent)) ? "event" : "bill");
		CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * 公式设置(表头)
	 *
	 * @param expressionFldKey 表达式
	 * @param descFldKey 描述
	 * @param fieldNodes 字段节点
	 */
	private void showExpressionSetForm(String expressionFldKey, String descFldKey, String fieldNodes) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_expression");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 获取表达式与描述
		String expression = (String) this.getModel().getValue(expressionFldKey);
		String descFldValue = (String) this.getModel().getValue(descFldKey);
		VchTplExpression exprObj = new VchTplExpression();
		exprObj.setExprType(ExpressionType.Formula);
		exprObj.setExpression(expression);
		LocaleString description = new LocaleString(" ");
		description.put(Lang.defaultLang().toString(), descFldValue);
		exprObj.setDescription(description);
		String filterJson = SerializationUtils.toJsonString(exprObj);
		showParameter.setCustomParam("expression", filterJson);
		//设置source对象
		String id = this.readSourceBill();
		String isEvent = this.getPageCache().get("event");
		this.setShowParameter(showParameter, isEvent, id, null);
		// 设置entitynumber
		DynamicObject bill = (DynamicObject) getModel().getValue("fsourcebill");
		if (bill != null) {
			showParameter.getCustomParams().put("entitynumber", bill.getString("number"));
		}
		// 传递缓存键
		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -1);
		showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
		showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);
		// 定制xml
		customiseXML(this.getPageCache(), showParameter, (StringUtils.isNotBlank(isEvent)) ? "event" : "bill");
		CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}
	/**
	 * 公式设置
	 *
	 * @param entityKey 分录值
	 * @param expressionFldKey 表达式
	 * @param sourceCtrlKey 描述
	 * @param fieldNodes 字段节点
	 */
	private void showFormulaForm(String entityKey, String expressionFldKey, String sourceCtrlKey,
								 String fieldNodes) {
		FormShowParameter showParameter = this.getFormShowParameter();
		showParameter.setFormId("ai_formula");
		String expression = null;
		String descFldValue = null;
		String flag = null;
		// -3 marks the header formula cache. Any negative index also skips the row entity lookup
		// below.
		int rowIndex = -3; // 表头公式的缓存标识
		if (entityKey != null) {
			rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
			expression = (String) this.getModel().getValue(expressionFldKey, rowIndex);
			descFldValue = (String) this.getModel().getValue(sourceCtrlKey, rowIndex);
		} else { // 表头字段,直接获取值
			expression = (String) this.getModel().getValue(expressionFldKey);
			descFldValue = (String) this.getModel().getValue(sourceCtrlKey);
		}
		// Only "isAmount" passes a flag, "formulaForm"; every other value passes null.
		if ("isAmount".equals(fieldNodes)) {
			flag = "formulaForm";
		}
		VchTplExpression exprObj = new VchTplExpression();
		exprObj.setExprType(ExpressionType.Formula);
		exprObj.setExpression(expression);
		LocaleString description = new LocaleString();
		description.put(Lang.defaultLang().toString(), descFldValue);
		exprObj.setDescription(description);
		String formulaJson = SerializationUtils.toJsonString(exprObj);
		// 传递缓存键
		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
		showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
		showParameter.setCustomParam("ai_button_key", "ai_expression-" + sourceCtrlKey);
		showParameter.getCustomParams().put("formula", formulaJson);
		// 当前分录对应的实体
		String stringId = "";
		if (rowIndex >= 0) {
			stringId = getCurrentryRowEntityName(rowIndex);
		}
		//设置source对象
		String id = this.readSourceBill();
		String isEvent = this.getPageCache().get("event");
		if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
			this.setShowParameter(showParameter, isEvent, id, flag);
		} else {
			this.setShowParameter(showParameter, isEvent, stringId, flag);
		}
		// 定制xml
		customiseXML(this.getPageCache(), showParameter, (StringUtils.isNotBlank(isEvent)) ? "event" : "bill");
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 *
	 * @param closedCallBackEvent 关闭回调事件
	 * @param entityKey 分录
	 * @param expressionFldKey 表达式
	 * @param descFldKey 描述
	 */
	private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey,
									  String expressionFldKey, String descFldKey) {
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr,
					VchReturnData.class);
			int row = this.getModel().getEntryCurrentRowIndex(entityKey);
			// 判断返回数据是否为空
			if (StringUtils.isBlank(retData.getDataStr())) {
				this.getModel().setValue(expressionFldKey, "", row);
				this.getModel().setValue(descFldKey, "", row);
			} else {
				VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(
						retData.getDataStr(), VchTplExpression.class);
				this.getModel().setValue(expressionFldKey, filterObj.getExpression(), row);
				String desp = filterObj.getDescription().toString();
				// 添加缓存
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
				// A non-empty description caches the return data. An empty one falls back to the
				// expression translation and clears the cache for this row.
				if (StringUtils.isNotEmpty(desp)) {
					EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
				} else {
					desp = filterObj.getExprTran();
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
				}
				this.getModel().setValue(descFldKey, desp, row);
			}
		}
	}

	/**
	 *
	 * @param closedCallBackEvent 关闭回调事件
	 * @param expressionFldKey 表达式
	 * @param descFldKey 描述
	 */
	private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String expressionFldKey,
									  String descFldKey) {
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			// 判断返回数据是否为空
			if (StringUtils.isBlank(returnStr)) {
				this.getModel().setValue(expressionFldKey, "");
				this.getModel().setValue(descFldKey, "");
			} else {
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr,
						VchReturnData.class);
				VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(
						retData.getDataStr(), VchTplExpression.class);
				this.getModel().setValue(expressionFldKey, filterObj.getExpression());
				String desp = filterObj.getDescription().toString();
				// 添加缓存
				int row = "freferencedesc".equals(descFldKey) ? -1 : -4;
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
				if (StringUtils.isNotEmpty(desp)) {
					EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
				} else {
					desp = filterObj.getExprTran();
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
				}
				this.getModel().setValue(descFldKey, desp);
			}
		}
	}


	/**
	 * 读取源单据实体类型
	 */
	private MainEntityType readSrcMainET() {
		MainEntityType srcMainET = null;
		Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
		DynamicObject sourceBill = (DynamicObject) sourceTuple.item2;
		// item1 true means the source is an event, whose metadata is looked up by its long id.
		// Otherwise the primary key is the form number string.
		if (sourceTuple.item1) {
			if (sourceBill != null) {
				srcMainET = AiEventMetaUtil.getEntityType(sourceBill.getLong("id"));
			}
		} else {
			if (sourceBill != null) {
				String srcFormNumber = (String) sourceBill.getPkValue();
				srcMainET = EntityMetadataCache.getDataEntityType(srcFormNumber);
			}
		}
		return srcMainET;
	}

	/**
	 * 读取源单据标识
	 */
	private String readSourceBill() {
		Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
		DynamicObject sourceBill = (DynamicObject) sourceTuple.item2;
		if (sourceTuple.item1) {
			if (sourceBill != null) {
				// Side effect: this marks the page as event-sourced. Nothing here removes the
				// flag, so it stays for the rest of the page's life.
				this.getPageCache().put("event", "true");
				return sourceBill.getLong("id") + "";
			}
		} else {
			if (sourceBill != null) {
				String srcFormNumber = (String) sourceBill.getPkValue();
				return srcFormNumber;
			}
		}
		return null;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		Object source = event.getSource();
		Control sourceCtl = (Control) source;
		String key = sourceCtl.getKey();
		// Entry types need both an account table and an organization. A null organization primary
		// key is treated as 0L.
		if ("fvchentrytypeid".equals(key)) {
			DynamicObject acctTable = (DynamicObject) this.getModel().getValue("faccttableid");
			if (acctTable == null) {
				event.setCancel(true);
				this.getView().showMessage(
						ResManager.loadKDString("请选择科目表。", "VchTemplateEdit_27", "fi-ai-formplugin"));
			}
			DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
			if (null == createorg) {
				event.setCancel(true);
				this.getView().showMessage(
						ResManager.loadKDString("请选择核算组织。", "VchTemplateEdit_28", "fi-ai-formplugin"));
				return;
			}
			List<QFilter> qFilters = new ArrayList<QFilter>();
			Long orgId;
			if (createorg.getPkValue() == null) {
				orgId = 0L;
			} else {
				orgId = (Long) createorg.getPkValue();
			}
			// 获取分录类型的基础资料过滤条件
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("ai_vchentrytype", orgId);
			if (null != baseDataFilter) {
				qFilters.add(baseDataFilter);
			}

			// The filter always includes orgId itself. getParentData may add further ids to the
			// same set.
			Set<Long> orgIds = new HashSet<Long>();
			orgIds.add(orgId);
			getParentData(orgId, orgIds);
			if (orgIds.size() > 0) {
				qFilters.add(new QFilter("acctorg", "in", orgIds));
			}

			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			ListFilterParameter filterParam = showParameter.getListFilterParameter();
			filterParam.getQFilters().addAll(qFilters);
		} else if ("createorg".equals(key)) {

		}
		// The relation bill list excludes the numbers returned by getNotEntityBillId(true).
		if ("relationbills".equals(key)) {
			List<String> notEntityBillId = AiCommonFieldUtils.getNotEntityBillId(true);
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			ListFilterParameter filterParam = showParameter.getListFilterParameter();
			List<QFilter> qFilters = new ArrayList<QFilter>();
			qFilters.add(new QFilter("number", "not in", notEntityBillId));
			filterParam.getQFilters().addAll(qFilters);
		}
	}

}
