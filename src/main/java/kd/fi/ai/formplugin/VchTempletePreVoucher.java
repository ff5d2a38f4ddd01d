/*
 * Builds a voucher preview for one voucher template by running a source entity's preview-voucher
 * operation and opening the preview page with the result. preViewVoucher finds source bills or
 * events in the template's accounting organization and its mapped business organizations, then
 * runs them in batches. selectForPreVoucher opens a filtered list of source bills, and
 * preViewVoucherUseSelect previews a single chosen bill. The operation and these methods share the
 * generated voucher through the "gl" app cache, keyed by the current page id, and that entry is
 * removed after each attempt.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.operate.OpFieldValueReader;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapCacheMultiLangProcessUtil;
import kd.fi.ai.dap.DapConfig;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;

public class VchTempletePreVoucher {

	/**
	 * Set to "true" on the source bill list opened by selectForPreVoucher, marking that list as
	 * opened for template preview.
	 */
	public static final String FORM_PARAM_IS_VCH_TEMPLATE_PREVIEW = "isVchTemplatePreView";

	private static final String Key_Condition = "condition";

	public static void preViewVoucher(IFormView view, String tempId) {
		IDataModel model = view.getModel();
		// This value is used as the source entity number; "ai_eventclass" is the special case that
		// is redirected to the "ai_event" entity.
		Object entityName = model.getValue("fsourcebill_id");

		List<Object> pks = null;
		// 单据类型为事件类型时，新增差异逻辑
		if ("ai_eventclass".equals(entityName)) {
			entityName = "ai_event";
			pks = getEventInfo(model, entityName);
		} else {
			pks = getSourceInfo(model, entityName);
		}

		// An empty result also covers getSourceInfo returning an empty list when the entity's
		// config has no organization fields.
		if (pks == null || (pks != null && pks.size() == 0)) {
			view.showTipNotification(
					ResManager.loadKDString("单据没有符合条件数据，不能预览。", "VchTempletePreVoucher_0", "fi-ai-formplugin"));
			return;
		}

		final OperateOption create = OperateOption.create();
		// The page id goes to the operation and is the suffix of the "accSys_<pageId>_…" cache
		// keys read after the run, which ties the cached preview to this page.
		create.setVariableValue("previewpageid", view.getPageId());

		// 根据实体获取对应的预览操作标识
		String preKey = getPreVoucherKey(entityName + "");
		// getPreVoucherKey returns "" when the entity defines no operation of type previewvoucher,
		// so blank means nothing to run.
		if (StringUtils.isBlank(preKey)) {
			// 单据上不存在预览操作，请配置。
			view.showTipNotification(ResManager.loadKDString("单据上不存在预览操作，请配置。", "VchTempletePreVoucher_1", "fi-ai-formplugin"));
			return;
		}

		// 分批生成凭证，每批不能超过 500 条数据
		OperationResult executeOperate = null;
		// Keys are sent in batches of at most 500: with 1200 keys the operation runs at index 500,
		// 1000 and 1200, the last batch being forced by index reaching pks.size().
		Set<Object> sourceIds = new HashSet<>(512);
		int index = 0;
		List<Object> ids = new ArrayList<>(1);
		ids.add(tempId);
		for (Object pk : pks) {
			sourceIds.add(pk);
			index++;
			// index counts every key, including duplicates the set ignores, so the final key
			// always triggers a run even if the set is still under 500.
			if (sourceIds.size() < 500 && index != pks.size()) {
				continue;
			}
			final Map<Object, List<Object>> map = new HashMap<>(1);
			// 按单据分组。模板逐张处理
			for (Object sourceId : sourceIds) {
				// Every source id in the batch maps to the same one-element list holding tempId,
				// so the operation applies only this template to each bill.
				map.put(sourceId, ids);
			}
			create.setVariableValue("tempId", SerializationUtils.toJsonString(map));
			// These flags pass the JSON map and tell the operation that this is a template preview
			// that skips the one-template-per-bill rule.
			create.setVariableValue("multidap", "true");
			create.setVariableValue("ignoretemplateunique", "true");
			create.setVariableValue("vchtemplateprevoucher", "true");

			executeOperate = OperationServiceHelper.executeOperate(preKey, entityName + "", sourceIds.toArray(),
					create);
			// The loop stops at the first batch that succeeds, so later batches never run; a
			// failed batch is cleared and the next 500 keys are tried.
			if (executeOperate.isSuccess()) {
				break;
			}
			sourceIds.clear();
		}
		IAppCache cache = AppCache.get("gl");
		// 页面移除这个参数 perviewvoucher
		if (executeOperate != null && executeOperate.isSuccess()) {
			// The successful operation is expected to leave the serialized voucher, entity name
			// and bill id under these page-keyed entries; a blank voucher means no preview page is
			// opened.
			String string = (String) cache.get("accSys_" + view.getPageId() + "_perviewvoucher", String.class);
			String entityname2 = (String) cache.get("accSys_" + view.getPageId() + "_entityname", String.class);
			String billId = (String) cache.get("accSys_" + view.getPageId() + "_billid", String.class);

			if (StringUtils.isNotBlank(string)) {
				FormShowParameter form = new FormShowParameter();
				form.setFormId("ai_previewvoucher");// 预览界面
				form.setCustomParam("voucher", string);
				form.setCustomParam("tempId", tempId);
				form.setCustomParam("billId", billId);
				form.setCustomParam("entityname", entityname2);
				form.setCustomParam("vchtemplateprevoucher", "true");
				form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				form.setStatus(OperationStatus.VIEW);
				view.showForm(form);
			}
		} else if (executeOperate != null && executeOperate.getAllErrorOrValidateInfo().size() > 0) {
			OpFieldValueReader fieldValueReader = OpFieldValueReader.get(view);
			List<OperateErrorInfo> errors = executeOperate.getAllErrorInfo();
			for (OperateErrorInfo error : errors) {
				// 查询未能生成凭证原因，显示单据列表时先取单据编号、
				String billNo = fieldValueReader.getBillNo(error.getPkValue());
				if (billNo == null) {
					billNo = "";
				} else {
					billNo += ": ";
				}
				error.setMessage(billNo + error.getMessage());
			}
			view.showOperationResult(executeOperate, ResManager.loadKDString("生成凭证", "VchTempletePreVoucher_2", "fi-ai-formplugin"));
		}

		// The voucher entry is removed whether or not the preview opened, so a later run on this
		// page cannot show a stale voucher.
		cache.remove("accSys_" + view.getPageId() + "_perviewvoucher");

	}

	/**
	 * 选择界面的数据进行预览
	 *
	 * @param plugin
	 * @param actionId
	 */
	public static void selectForPreVoucher(AbstractFormPlugin plugin, String actionId) {
		// Works out the list entity and its filters from the template's source, then opens that
		// list; the selection comes back to the plugin's close callback under actionId.
		IFormView view = plugin.getView();
		IDataModel model = view.getModel();
		// 源单实体
		String entityName = (String) model.getValue("fsourcebill_id");
		List<QFilter> listQf = new LinkedList<>();
		if ("ai_eventclass".equals(entityName)) {
			entityName = "ai_event";
		} else if (entityName.startsWith("fah_e_")) {
			listQf.add(new QFilter("eventclass.number", "=", entityName.substring(6)));
			listQf.add(new QFilter("org", "=", model.getValue("createorg_id")));
			listQf.add(new QFilter("status", "=", "1"));
			entityName = "ai_event";
		} else { // 单据事件，获取筛选条件
			// The template's primary key is read from the page cache, and -1 means it is not set,
			// so no template filter is added.
			Long tempId = ObjectConverterFactory.getLong(plugin.getPageCache().get("cache_pkvalue"), -1L);
			if (tempId != -1L) {
				DynamicObject tempObj = BusinessDataServiceHelper.loadSingleFromCache(tempId, "ai_vchtemplate", "fxml");
				String fxml = tempObj.getString("fxml");
				if (StringUtils.isNotEmpty(fxml)) {
					VCHTemplate vchTemplate = VCHTemplate.deserializeFromString(fxml, null);
					VCHTemplate template = DapCacheMultiLangProcessUtil.processTemplateLang(vchTemplate);
					String finalEntityName = entityName;
					// Any missing link (filter set or its condition) ends the chain without adding
					// a filter; otherwise the template's condition is compiled against the source
					// entity's metadata into a QFilter.
					Optional.of(template).map(VCHTemplate::getFilterSet).map(CRCondition::getFilterCondition)
							.map(cond -> new FilterBuilder(EntityMetadataCache.getDataEntityType(finalEntityName), cond))
							.map(fb -> {
								fb.buildFilter();
								return fb.getQFilter();
							})
							.ifPresent(listQf::add);
				}
			}
		}

		// 根据实体获取对应的预览操作标识
		String preKey = getPreVoucherKey(entityName);
		if (StringUtils.isBlank(preKey)) {
			view.showTipNotification(ResManager.loadKDString("单据上不存在预览操作，请配置。", "VchTempletePreVoucher_1", "fi-ai-formplugin"));
			return;
		}

		// 本地实体的单据列表
		ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityName, false);
		showParameter.setCustomParam(FORM_PARAM_IS_VCH_TEMPLATE_PREVIEW, "true");
		// The list is shown in page mode 2 and queried by SQL, restricted by the filters collected
		// above.
		showParameter.setPageMode(2);
		showParameter.setSqlQuery(true);
		showParameter.getListFilterParameter().setQFilters(listQf);
		showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
		view.showForm(showParameter);
	}

	/**
	 * 对所选单据预览凭证
	 *
	 * @param pk
	 * @param view
	 * @param tempId
	 */
	public static void preViewVoucherUseSelect(IFormView view, String tempId, Object pk) {
		// Follows the same flow as preViewVoucher for one key, with no batching, empty-key check
		// or blank-operation check.
		IDataModel model = view.getModel();
		String entityName = (String) model.getValue("fsourcebill_id");

		// 单据类型为事件类型时，新增差异逻辑
		if ("ai_eventclass".equals(entityName)) {
			entityName = "ai_event";
		}

		// 根据实体获取对应的预览操作标识
		String preKey = getPreVoucherKey(entityName);

		// 执行预览操作
		final OperateOption create = OperateOption.create();
		create.setVariableValue("previewpageid", view.getPageId());
		Set<Object> sourceIds = new HashSet<>(1);
		sourceIds.add(pk);
		List<Object> ids = new ArrayList<>(1);
		ids.add(tempId);
		final Map<Object, List<Object>> map = new HashMap<>(1);
		// 按单据分组。模板逐张处理
		map.put(pk, ids);
		create.setVariableValue("tempId", SerializationUtils.toJsonString(map));
		create.setVariableValue("multidap", "true");
		create.setVariableValue("ignoretemplateunique", "true");
		create.setVariableValue("vchtemplateprevoucher", "true");

		OperationResult executeOperate = OperationServiceHelper.executeOperate(preKey, entityName, sourceIds.toArray(),
				create);
		// The set is only a holder for the array passed to the operation, so it is cleared right
		// after the call.
		sourceIds.clear();

		IAppCache cache = AppCache.get("gl");
		// 页面移除这个参数 perviewvoucher
		if (executeOperate != null && executeOperate.isSuccess()) {
			String previewvoucher = (String) cache.get("accSys_" + view.getPageId() + "_perviewvoucher", String.class);
			String entityname2 = (String) cache.get("accSys_" + view.getPageId() + "_entityname", String.class);
			String billId = (String) cache.get("accSys_" + view.getPageId() + "_billid", String.class);

			if (StringUtils.isNotBlank(previewvoucher)) {
				FormShowParameter form = new FormShowParameter();
				form.setFormId("ai_previewvoucher");// 预览界面
				form.setCustomParam("voucher", previewvoucher);
				form.setCustomParam("tempId", tempId);
				form.setCustomParam("billId", billId);
				form.setCustomParam("entityname", entityname2);
				form.setCustomParam("vchtemplateprevoucher", "true");
				form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				form.setStatus(OperationStatus.VIEW);
				view.showForm(form);
			}
		} else if (executeOperate != null && executeOperate.getAllErrorOrValidateInfo().size() > 0) {
			OpFieldValueReader fieldValueReader = OpFieldValueReader.get(view);
			List<OperateErrorInfo> errors = executeOperate.getAllErrorInfo();
			for (OperateErrorInfo error : errors) {
				// 查询未能生成凭证原因，显示单据列表时先取单据编号、
				String billNo = fieldValueReader.getBillNo(error.getPkValue());
				if (billNo == null) {
					billNo = "";
				} else {
					billNo += ": ";
				}
				error.setMessage(billNo + error.getMessage());
			}
			view.showOperationResult(executeOperate, ResManager.loadKDString("生成凭证", "VchTempletePreVoucher_2", "fi-ai-formplugin"));
		}

		// As in preViewVoucher, only the voucher entry is removed after either outcome.
		cache.remove("accSys_" + view.getPageId() + "_perviewvoucher");

	}

	// 查询以该组织为核算组织的业务组织
	private static Set<Object> getAcctOrgsFromAccountingSys(Object bizOrgID) {
		// Returns the business organizations whose accounting organization is the given one, one
		// per matching entry row, with duplicates folded by the set.
		String selectFields = "id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
		QFilter orgqf = new QFilter("bizorgentry.bizacctorg", "=", bizOrgID);
		DynamicObjectCollection bizColl = QueryServiceHelper.query("bd_accountingsys", selectFields,
				new QFilter[] { orgqf });
		return bizColl.stream().map(e -> e.get("bizorg")).collect(Collectors.toSet());
	}

	/**
	 * 根据条件过滤单据可以查询出来的列表数据
	 *
	 * @param model
	 * @param entityName
	 * @return
	 */
	private static List<Object> getSourceInfo(IDataModel model, Object entityName) {
		// The DAP config for the entity supplies the organization fields that getQFilterInfo
		// filters on.
		DapConfig cg = DapCache.getDapConfigCache(entityName.toString());
		QFilter qFilter = getQFilterInfo(model, cg, entityName);
		if (qFilter != null) {
			// At most 100000 primary keys are returned.
			return QueryServiceHelper.queryPrimaryKeys(entityName + "", qFilter.toArray(), null, 100000);
		}
		return new ArrayList<>(1);
	}

	/**
	 * 获取预览操作标识
	 *
	 * @param entityname
	 * @return
	 */
	private static String getPreVoucherKey(String entityname) {
		// 根据实体获取对应的预览操作标识
		List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(entityname);
		// Every operation is scanned and the key of the last one whose type matches previewvoucher
		// case-insensitively wins; "" is returned when none match.
		String genVoucherOptName = "";
		for (Map<String, Object> opt : opts) {
			String optKey = (String) opt.get("type");
			if (optKey.equalsIgnoreCase("previewvoucher")) {
				genVoucherOptName = (String) opt.get("key");
			}
		}
		return genVoucherOptName;
	}

	/**
	 * 根据数据得到查询事件类型时的主键
	 *
	 * @param model
	 * @param entityName
	 * @return
	 */
	private static List<Object> getEventInfo(IDataModel model, Object entityName) {
		// The DAP config is looked up per event class, using the event class id on the template.
		DapConfig cg = DapCache.getDapConfigCache("ai_eventclass", (Long) model.getValue("eventclass_id"));
		QFilter orgQF = getQFilterInfo(model, cg, entityName);
		if (orgQF != null) {
			// The event class condition is always applied, joined with AND to the organization
			// filter when there is one.
			orgQF.and(new QFilter("eventclass", "=", model.getValue("eventclass_id")));
		} else {
			orgQF = new QFilter("eventclass", "=", model.getValue("eventclass_id"));
		}
		return QueryServiceHelper.queryPrimaryKeys("ai_event", orgQF.toArray(), null, 100000);
	}

	/**
	 * 获取筛选条件信息
	 *
	 * @param model
	 * @param cg
	 * @param entityName
	 * @return
	 */
	private static QFilter getQFilterInfo(IDataModel model, DapConfig cg, Object entityName) {
		// 获取当前核算组织
		Object org = model.getValue("createorg_id");
		// 获取与之对应的业务组织
		Set<Object> orgIds = getAcctOrgsFromAccountingSys(org);
		// The accounting organization itself is added, so a bill recorded directly under it also
		// matches.
		orgIds.add(org);

		// 从配置中获取对应组织信息字段
		List<String> orgFields = cg.getBizOrgFields();

		QFilter orgQF = null;
		// Events are filtered on their single "org" field, so this branch never returns null.
		if ("ai_event".equalsIgnoreCase(entityName.toString())) {
			orgQF = new QFilter("org", "in", orgIds);
		} else {
			// For other entities, each configured organization field is ORed: fields [a, b] give
			// (a in orgIds) or (b in orgIds); with no fields the result stays null.
			for (int i = 0; i < orgFields.size(); i++) {
				if (orgQF == null) {
					orgQF = new QFilter(orgFields.get(i), "in", orgIds);
				} else {
					orgQF.or(new QFilter(orgFields.get(i), "in", orgIds));
				}
			}
		}
		return orgQF;
	}

}
