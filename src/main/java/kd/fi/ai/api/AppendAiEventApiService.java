/*
 * Appends entry rows to an existing external data record in ai_event that has not been committed
 * yet. doCustomService checks the request, finds the record with queryExtData, then branches on
 * the model's appversion. New-app models are parsed and checked through an ExtDataSaveCtx built in
 * checkNewModelEntryData; old-app models are checked against the field definitions in
 * ai_eventclass by entryIsMustInput and entryFormatValidate. In one new transaction it stores the
 * raw rows in ai_event_en, updates the paging and status flags, and for new-app models appends
 * entries from the context that getAppendSdo and getAllErrorMsgInfo read back. Once that
 * transaction closes it may queue voucher building, and poaFeatureMonitor_output reports counts
 * taken from the same context.
 */
package kd.fi.ai.api;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.enums.EventPagingEnum;
import kd.fi.ai.event.BuildVoucherMqUtil;
import kd.fi.v2.fah.cache.cacheservice.FAHDataCacheMgr;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.constant.enums.StatusEnum;
import kd.fi.v2.fah.context.ExtDataSaveCtx;
import kd.fi.v2.fah.context.ExtDataSaveCtxHelper;
import kd.fi.v2.fah.dao.biz.ExtDataSaveHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.log.FahPoaFeatureMonitor;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.utils.DateValueUtils;
import kd.fi.v2.fah.utils.ExtDataSdoHelper;
import kd.fi.v2.fah.utils.SdoUtil;
import kd.fi.v2.fah.validator.MsgInfo;

public class AppendAiEventApiService extends AbstractBillWebApiPlugin {

	/**
	 * Keys of the request map: entrydata is a list of row maps keyed by field name, and commit is
	 * anything whose string form may read as true.
	 */
	private static final String EVENTCLASS = "eventclass";
	private static final String EVENTNUMBER = "eventnumber";
	private static final String ENTRYNAME = "entryname";
	private static final String ENTRYDATA = "entrydata";
	private static final String COMMIT = "commit";

	@SuppressWarnings({ "unchecked", "unused" })
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		// The required parameters are checked in this order, and the first missing one ends the
		// call with a localized failure before any database access.
		String eventclass = (String) params.get(EVENTCLASS);
		if (StringUtils.isEmpty(eventclass)) {
			return ApiResult.fail(ResManager.loadKDString("外部数据模型不能为空。", "AppendAiEventApiService_0", "fi-ai-formplugin"));
		}

		String eventnumber = (String) params.get(EVENTNUMBER);
		if (StringUtils.isEmpty(eventnumber)) {
			return ApiResult.fail(ResManager.loadKDString("外部数据编号不能为空。", "AppendAiEventApiService_1", "fi-ai-formplugin"));
		}

		String entryname = (String) params.get(ENTRYNAME);
		if (StringUtils.isEmpty(entryname)) {
			return ApiResult.fail(ResManager.loadKDString("分录编码不能为空。", "AppendAiEventApiService_2", "fi-ai-formplugin"));
		}

		// An empty list is rejected just like a missing one, so each accepted call appends at
		// least one row.
		List<Object> dataList = (List<Object>) params.get(ENTRYDATA);
		if (dataList == null || dataList.isEmpty()) {
			return ApiResult.fail(ResManager.loadKDString("分录数据不能为空。", "AppendAiEventApiService_3", "fi-ai-formplugin"));
		}
		// 校验外部数据模型编码是否存在
		boolean exsit = QueryServiceHelper.exists("ai_eventclass", new QFilter("number", "=", eventclass).toArray());
		if (!exsit) {
			return ApiResult
					.fail(String.format(ResManager.loadKDString("不存在编码为“%s”的外部数据模型。", "AppendAiEventApiService_4", "fi-ai-formplugin"), eventclass));
		}
		// 校验外部数据编码是否存在
		DynamicObject aiEventDO = queryExtData(eventclass, eventnumber);
		// queryExtData returns null when no ai_event row passes its model, number and status
		// filters, so all of these cases share this message.
		if (aiEventDO == null) {
			return ApiResult.fail(String.format(ResManager.loadKDString(
					"外部数据模型“%1$s”编码“%2$s”的外部数据不存在。", "AppendAiEventApiService_5", "fi-ai-formplugin"),
					eventclass, eventnumber));
		}
		// 非未提交类型，不允许追加数据
		if (!(EventPagingEnum.NO_COMMIT.getStatus()).equals(aiEventDO.getString("paging"))) {
			// Only records whose paging still equals the NO_COMMIT status accept more rows; other
			// records are refused here, before anything is saved.
			return ApiResult.fail(String.format(ResManager.loadKDString(
					"外部数据模型为“%1$s”且编码为“%2$s”的外部数据不为未提交类型外部数据，不能追加数据。", "AppendAiEventApiService_6",
					"fi-ai-formplugin"), eventclass, eventnumber));
		}
		Long eventId = aiEventDO.getLong("id");
		Long orgId = aiEventDO.getLong("org");
		String modelNum = eventclass;
		DynamicObject modelInfo = DataModelDaoImpl.queryDataModelByNumberCommon(modelNum);

		// saveDefault stays false on the old-model path; on the new path it is read from the
		// record and decides whether rows that fail validation are still saved together with their
		// error messages.
		boolean saveDefault = false;
		boolean isNewModel = String.valueOf(AppVersionEnum.NEW_APP.getCode())
				.equals(modelInfo.getString("appversion"));
		// apiResult stays null while validation passes; a non-null value marks a failure that is
		// saved anyway, and it later drives the status change and blocks voucher building.
		ApiResult apiResult = null;
		if (isNewModel) {
			// An entry code is accepted only if it names a first-level ENTRY collection in the
			// cached model configuration.
			boolean entryNumExists = checkentryNumExists(modelNum, entryname);
			if (!entryNumExists) {
				return ApiResult.fail(
						String.format(ResManager.loadKDString("不存在编码为“%s”的分录标识。", "AppendAiEventApiService_7", "fi-ai-formplugin"), entryname));
			}
			// Each result row stands for one existing entry line of the record: get(0) supplies
			// the header flag savedefault, and the size is passed on as currentEntrySize.
			DynamicObjectCollection extDataEntries = QueryServiceHelper.query(
					DataModelDaoImpl.getMetaEntityNumber(modelNum), entryname + ".id,savedefault",
					new QFilter("id", "=", eventId).toArray());
			saveDefault = extDataEntries.get(0).getBoolean("savedefault");
			/* 封装数据，调用校验接口校验 */
			// 追加的分录数据获取
			int currentEntrySize = extDataEntries.size();
			// All error messages come back joined into one string; an empty string means every row
			// passed.
			String msgResult = this.checkNewModelEntryData(modelNum, orgId, eventId, eventnumber, saveDefault,
					entryname, params.get(ENTRYDATA), aiEventDO, currentEntrySize);
			if (StringUtils.isNotEmpty(msgResult)) {
				apiResult = ApiResult.fail(msgResult, entryname);
			}
			// 校验失败且不保存失败数据时直接返回
			if (null != apiResult && !saveDefault) {
				// When saveDefault is true, the failure is kept in apiResult and the flow goes on,
				// so the rows are saved and the failure result is returned at the end in place of
				// success.
				return apiResult;
			}
		} else {
			// Old models keep their field list in ai_eventclass, and the entry name must match one
			// of its fieldentryentity.fieldname values.
			DynamicObjectCollection eventclassdyns = QueryServiceHelper.query("ai_eventclass",
					"fieldentryentity.fieldname fieldname", new QFilter("number", "=", eventclass).toArray());
			List<String> fieldNames = new ArrayList<>();
			for (DynamicObject dyn : eventclassdyns) {
				fieldNames.add(dyn.getString("fieldname"));
			}
			Set<String> fieldsNameSet = new HashSet<>(fieldNames);
			if (!fieldsNameSet.contains(entryname)) {
				return ApiResult.fail(
						String.format(ResManager.loadKDString("不存在编码为“%s”的分录标识。", "AppendAiEventApiService_7", "fi-ai-formplugin"), entryname));
			}

			// The required-field check runs before the format check, and each returns on its first
			// message without saving anything.
			String message = this.entryIsMustInput(eventclass, entryname, params.get(ENTRYDATA));
			if (!StringUtils.isEmpty(message)) {
				return ApiResult.fail(message);
			}
			// entryFormatValidate also rewrites the rows inside params in place, turning empty
			// strings in number fields into null, so the JSON saved below already carries that
			// change.
			message = this.entryFormatValidate(eventclass, entryname, params.get(ENTRYDATA));
			if (!StringUtils.isEmpty(message)) {
				return ApiResult.fail(message);
			}
		}

		/* 保存数据 */
		DynamicObject aiEventEnDyn = BusinessDataServiceHelper.newDynamicObject("ai_event_en");

		// On both paths the raw rows are stored as one ai_event_en row that holds the JSON of
		// entrydata and is linked to the record by eventid.
		aiEventEnDyn.set("entryname", entryname);
		aiEventEnDyn.set("eventid", eventId);
		aiEventEnDyn.set("entrydata_tag", SerializationUtils.toJsonString(params.get(ENTRYDATA)));

		// commit counts as true only when its string form is "true" in any letter case, as
		// Boolean.parseBoolean reads it; any other value or a missing key leaves the record
		// uncommitted.
		Object commit = params.get(COMMIT);
		// All writes below run in their own transaction; any exception marks it for rollback and
		// is rethrown as a system-error KDException, so a partial append is not kept.
		try (TXHandle txHandle = TX.requiresNew("AppendAiEventApiService.doCustomService")) {
			try {
				SaveServiceHelper.save(new DynamicObject[] { aiEventEnDyn });
				// The header is updated when the caller commits, or when a new-model validation
				// failed and its status is not yet 3; in that failure case the status becomes 3
				// and the meta entity's billstatus becomes F.
				DynamicObject aiEvent = BusinessDataServiceHelper.loadSingle(eventId, "ai_event", "id,paging,status");
				// 更新主表是否提交
				if ((commit != null && Boolean.parseBoolean(commit.toString()))
						|| (isNewModel && null != apiResult && !"3".equals(aiEvent.getString("status")))) {

					if ((commit != null && Boolean.parseBoolean(commit.toString()))) {
						aiEvent.set("paging", EventPagingEnum.COMMIT.getStatus());
					}
					// 新模型
					if (isNewModel) {
						DynamicObject aiEventExtData = BusinessDataServiceHelper.loadSingle(eventId,
								DataModelDaoImpl.getMetaEntityNumber(modelNum), "id,paging,billstatus");
						if (null != apiResult && !"3".equals(aiEvent.getString("status"))) {
							aiEvent.set("status", "3");
							aiEventExtData.set("billstatus", "F");
						}
						if ((commit != null && Boolean.parseBoolean(commit.toString()))) {
							// On the model's meta entity paging is a boolean, so committing sets
							// it to false, while ai_event gets the COMMIT status value.
							aiEventExtData.set("paging", false);
						}
						SaveServiceHelper.save(new DynamicObject[] { aiEventExtData });
					}
					SaveServiceHelper.save(new DynamicObject[] { aiEvent });
				}
				// 新模型追加保存单据体
				if (isNewModel) {
					// getAppendSdo reads the object that checkNewModelEntryData registered in the
					// save context, so that method must have run earlier in the same request.
					SimpleDynamicObject sdo = this.getAppendSdo();
					ExtDataSaveHelper.appendEntries(sdo);
					// Error messages are saved only when saveDefault is set; without it, a failed
					// validation has already returned before this transaction.
					if (saveDefault) {
						List<MsgInfo> allErrorMsgInfo = this.getAllErrorMsgInfo();
						ExtDataSaveHelper.saveErrorMsg(allErrorMsgInfo);
					}

				}
			} catch (Exception ex) {
				txHandle.markRollback();
				throw new KDException(ex, BosErrorCode.systemError);

			}
		}
		// Voucher building is queued only after the transaction has closed, and only for a commit
		// that had no validation failure.
		if (commit != null && Boolean.parseBoolean(commit.toString()) && null == apiResult) {
			List<Object> list = new ArrayList<>();
			list.add(aiEventEnDyn.get("eventid"));
			BuildVoucherMqUtil.buildVoucherByMq(list);
		}
		if (null == apiResult) {
			apiResult = ApiResult
					.success(ResManager.loadKDString("数据导入成功", "AppendAiEventApiService_8", "fi-ai-formplugin"));
		}
		// Reached by every request that got past validation; dataCount is fixed at one per call.
		poaFeatureMonitor_output(1);
		return apiResult;
	}

	/**
	 * Builds a new save context for the model and org and creates a header object carrying the
	 * record's id, number and savedefault. The helper then parses the rows in append mode, after
	 * the currentEntrySize existing lines, and converts basedata values. Passing entrydata through
	 * JSON turns whatever collection the request holds into fastjson arrays and objects.
	 */
	private String checkNewModelEntryData(String modelNum, Long orgId, Long eventId, String eventnumber,
			boolean saveDefault, String entryname, Object entryData, DynamicObject aiEventDO, int currentEntrySize) {
		ExtDataSaveCtx extDataSaveCtx = ExtDataSaveCtxHelper.createExtDataSaveCtx();
		// 初始化上下文
		extDataSaveCtx.initCtx(modelNum, orgId);
		ExtDataSdoHelper extDataSdoHelper = extDataSaveCtx.getExtDataSdoHelper();
		extDataSdoHelper.setApiTypeAppendEntries();
		SimpleDynamicObject sdo = extDataSdoHelper.create(extDataSaveCtx.getCurrentModelNum());
		sdo.set("id", eventId);
		sdo.set("number", eventnumber);
		sdo.set("savedefault", saveDefault);
		// 解析数据，并校验
		extDataSdoHelper.parseAppendEntries(sdo, entryname, JSON.parseArray(JSON.toJSONString(entryData)),
				currentEntrySize);
		// Called after the rows are parsed and before convertBasedata, keeping that order of steps
		// on the shared context.
		extDataSaveCtx.getConverterHelper().finishCollect();

		extDataSdoHelper.convertBasedata(sdo);
		extDataSaveCtx.addExtData(eventnumber, new ExtendedDataEntity(aiEventDO, 0, 0, eventnumber));
		// Registering the object here is what lets getAppendSdo and poaFeatureMonitor_output read
		// it back later.
		extDataSaveCtx.addSuccessOrFailedExtDataSdo(sdo, sdo.getBoolean("savedefault"));
		List<MsgInfo> allErrorMsgInfo = extDataSaveCtx.getAllErrorMsgInfo();
		// Each message is followed by a semicolon, so two errors A and B give "A;B;".
		StringBuilder allMsg = new StringBuilder();
		for (MsgInfo msgInfo : allErrorMsgInfo) {
			allMsg.append(msgInfo.getMsg()).append(";");
		}
		return allMsg.toString();
	}

	private boolean checkentryNumExists(String modelNum, String entryNum) {
		DataModelCfg modelCfg = (DataModelCfg) FAHDataCacheMgr.instance.getDataModelCfgCacheService().loadFromCache(modelNum);
		BaseMutableArrayMapStorage<String, DataModelFieldCollection> collections = modelCfg.getCollections();
		for (DataModelFieldCollection fieldCollection : collections) {
			// The entry code is compared with the word that getHeaderOrTailWord takes from the
			// collection number around the '|' separator.
			if (DefaultDataFieldGroupEnum.ENTRY == fieldCollection.getGroupType()
					&& 1 == fieldCollection.getGroupLevel()
					&& entryNum.equals(kd.fi.v2.fah.utils.StringUtils.getHeaderOrTailWord(fieldCollection.getNumber(), '|', false))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the ai_event row by model number and record number, adding the appversion filters
	 * built below, and selects only id, paging and org, the fields doCustomService reads. queryOne
	 * yields null when nothing matches.
	 */
	private DynamicObject queryExtData(String modelNum, String dataNumber) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("eventclass.number", "=", modelNum));

		QFilter oldQFilter = new QFilter("eventclass.appversion", "=", String.valueOf(AppVersionEnum.OLD_APP.getCode()));
		QFilter newQFilter = new QFilter("eventclass.appversion", "=", String.valueOf(AppVersionEnum.NEW_APP.getCode()));
		oldQFilter.or(newQFilter);
		/* 外部数据模型生效 */
		newQFilter.and("eventclass.latestversion", "=", "1").and("eventclass.enable", "=", "1")
				.and("eventclass.status", "=", StatusEnum.PUBLISHED.getCode());
		filters.add(oldQFilter);

		filters.add(new QFilter("number", "=", dataNumber));
		// Records with status '2' are left out, so to the caller they look as if they do not
		// exist.
		filters.add(new QFilter("status", "!=", '2'));
		return QueryServiceHelper.queryOne("ai_event", "id,paging,org", filters.toArray(new QFilter[0]));
	}

	private List<MsgInfo> getAllErrorMsgInfo() {
		ExtDataSaveCtx extDataSaveCtx = ExtDataSaveCtxHelper.getExtDataSaveCtx();
		return extDataSaveCtx.getAllErrorMsgInfoNeedSave();
	}

	/**
	 * Returns the first object of the first success list, otherwise the first object of the first
	 * failed list, or null when both maps are empty.
	 */
	private SimpleDynamicObject getAppendSdo() {
		ExtDataSaveCtx extDataSaveCtx = ExtDataSaveCtxHelper.getExtDataSaveCtx();
		Map<String, List<SimpleDynamicObject>> allSuccessExtDatasdoMap = extDataSaveCtx.getAllSuccessExtDataSdoMap();
		if (allSuccessExtDatasdoMap.size() > 0) {
			return allSuccessExtDatasdoMap.values().iterator().next().get(0);
		}
		Map<String, List<SimpleDynamicObject>> allFailedExtDataSdoMap = extDataSaveCtx.getAllFailedExtDataSdoMap();
		if (allFailedExtDataSdoMap.size() > 0) {
			return allFailedExtDataSdoMap.values().iterator().next().get(0);
		}
		return null;
	}

	/**
	 * Looks up the declared type of each field of the entry, then checks every row field by field,
	 * counting rows from 1 for the message; the first bad value ends the check. Fields that are
	 * absent or null in a row are skipped, so this checks format and not presence.
	 */
	@SuppressWarnings("unchecked")
	private String entryFormatValidate(String eventclass, String entryname, Object object) {
		String message = "";
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("number", "=", eventclass));
		filters.add(new QFilter("fieldentryentity.fieldname", "=", entryname));
		DynamicObjectCollection dyns = QueryServiceHelper.query("ai_eventclass",
				"fieldentryentity.entryentity.entryfieldname entryfieldname,fieldentryentity.entryentity.entryfieldtype entryfieldtype",
				filters.toArray(new QFilter[0]));
		Map<String, String> map = new HashMap<>();
		for (DynamicObject dyn : dyns) {
			map.put(dyn.getString("entryfieldname"), dyn.getString("entryfieldtype"));
		}
		if (!map.isEmpty()) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) object;
			int count = 0;
			for (Map<String, Object> datamap : list) {
				count++;
				for (Map.Entry<String, String> entry : map.entrySet()) {
					Object obj = datamap.get(entry.getKey());
					if (obj != null) {
						message = this.getMessage(obj, entry.getValue(), count, entry.getKey());
						if (!StringUtils.isEmpty(message)) {
							return message;
						}
					}
					// An empty string in a number field passes getMessage, which does not parse
					// empty text, and is then replaced with null in the caller's row map.
					if (obj != null && "".equals(obj.toString())) {
						if ("number".equals(entry.getValue())) {
							datamap.put(entry.getKey(), null);// 长度为0的字符串，默认为null;
						}
					}
				}
			}
		}

		return message;
	}

	/**
	 * Returns an empty string when obj fits the format; otherwise it returns a localized message
	 * naming the row count and the key. Formats not listed always pass.
	 */
	private String getMessage(Object obj, String format, int count, String key) {
		String message = "";
		switch (format) {
		case "txt":
		case "basedata":
		case "event":
			if (!(obj instanceof String)) {
				message = String.format(
						ResManager.loadKDString("第“%1$s”条数据的“%2$s”字段数据格式有误。", "AppendAiEventApiService_9",
								"fi-ai-formplugin"),
						count, key);
			}
			break;
		case "number":
			// Numeric boxes pass at once; other values pass if their text parses as a double, so
			// "12.5" passes and "12,5" fails.
			if (!((obj instanceof BigDecimal) || obj instanceof Integer || obj instanceof Double
					|| obj instanceof Long)) {
				try {
					if (!StringUtils.isEmpty(obj.toString())) {
						Double.parseDouble(obj.toString());
					}
				} catch (Exception e) {
					message = String.format(
							ResManager.loadKDString("第“%1$s”条数据的“%2$s”字段数据格式有误。", "AppendAiEventApiService_9",
									"fi-ai-formplugin"),
							count, key);
				}
			}
			break;
		case "date":
			// The value is checked through its string form against yyyy-MM-dd; a default
			// SimpleDateFormat is lenient and parse reads only a leading date, so out-of-range
			// months or days and trailing text still pass.
			String dateStr = obj + "";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				sdf.parse(dateStr);
			} catch (ParseException e) {
				message = String.format(
						ResManager.loadKDString("第“%1$s”条数据的“%2$s”字段数据格式有误。", "AppendAiEventApiService_9",
								"fi-ai-formplugin"),
						count, key);
			}
			break;
		case "boolean":
			// Only real Boolean objects pass; the text "true" is rejected.
			if (!(obj instanceof Boolean)) {
				message = String.format(
						ResManager.loadKDString("第“%1$s”条数据的“%2$s”字段数据格式有误。", "AppendAiEventApiService_9",
								"fi-ai-formplugin"),
						count, key);
			}
			break;
		default:
			break;
		}
		return message;
	}

	/**
	 * Collects the fields the model marks as required inside this entry, and only if the entry
	 * itself is a required field of type entry; if none are found it returns null. Otherwise every
	 * row must hold a non-null value for each such field, and the first gap returns a message
	 * naming that field. An empty string counts as filled.
	 */
	@SuppressWarnings("unchecked")
	private String entryIsMustInput(Object eventclass, String entryname, Object object) {
		String message = null;
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("number", "=", eventclass));
		qFilters.add(new QFilter("fieldentryentity.entryentity.entryismustinput", "=", true));
		qFilters.add(new QFilter("fieldentryentity.fieldtype", "=", "entry"));
		qFilters.add(new QFilter("fieldentryentity.ismustinput", "=", true));
		qFilters.add(new QFilter("fieldentryentity.fieldname", "=", entryname));
		DynamicObjectCollection dyns = QueryServiceHelper.query("ai_eventclass",
				"fieldentryentity.entryentity.entryfieldname entryfieldname", qFilters.toArray(new QFilter[0]));
		if (!(dyns == null || dyns.isEmpty())) {
			Set<String> set = new HashSet<>();
			for (DynamicObject dyn : dyns) {
				set.add(dyn.getString("entryfieldname"));
			}
			List<Map<String, Object>> list = (List<Map<String, Object>>) object;
			for (Map<String, Object> map : list) {
				for (String str : set) {
					if (!(map.containsKey(str) && map.get(str) != null)) {
						message = String.format(ResManager.loadKDString("请填写必录字段“%s”的值。",
								"AppendAiEventApiService_10", "fi-ai-formplugin"), str);
						return message;
					}
				}
			}
		}
		return message;
	}

	/**
	 * Adds up the data lines of every success list with SdoUtil and records each map key with its
	 * list size, next to the API name. It passes these to the monitor together with dataCount and
	 * the elapsed time from DateValueUtils.cost.
	 */
	private void poaFeatureMonitor_output(int dataCount) {
		Map<String, List<SimpleDynamicObject>> allSuccessExtDataSdoMap = ExtDataSaveCtxHelper.getExtDataSaveCtx().getAllSuccessExtDataSdoMap();
		Map<String, String> varMap = new HashMap<>(allSuccessExtDataSdoMap.size());
		varMap.put("API", "appendAiEventEntry");
		int entryCount = 0;
		for (Map.Entry<String, List<SimpleDynamicObject>> entry : allSuccessExtDataSdoMap.entrySet()) {
			entryCount += SdoUtil.countAllDataLine(entry.getValue().toArray(new SimpleDynamicObject[0]));
			varMap.put(entry.getKey(), String.valueOf(entry.getValue().size()));
		}
		varMap.put("entryCount", String.valueOf(entryCount));
		long cost = DateValueUtils.cost();

		FahPoaFeatureMonitor.output(null, "EAH-2023-ZT02-TX01", dataCount, cost, "ai_event", varMap);
	}

}
