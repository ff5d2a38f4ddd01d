/*
 * Query helpers for a reconciliation report that work out which business bills can produce
 * vouchers and how many of them have vouchers or are excluded from generation. Voucher-capable
 * bill types come from bos_entityobject, filtered by app, bill form model and the voucher flag,
 * and are then narrowed to the ids that DapUtil lists. Voucher coverage is counted by mapping bill
 * ids to voucher ids through the tracker table, keeping only vouchers of the accounting org, and
 * mapping those back to source bill ids. Excluded bills are read from a per-type table that the
 * ext helper names. getBillIds drops those excluded ids while querying the bills matched by each
 * enabled voucher template's org and date fields.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.enums.CheckBoxEnum;
import kd.fi.ai.formplugin.dao.BillTypeReader;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;

public class ReconciliationResultRptHelper {
	public static DynamicObjectCollection getBillType(String algoKey) {
		return BillTypeReader.loadBillTypeCollection(algoKey, null);
	}

	/**
	 * 判断传入的单据是否可用于生成凭证
	 * 
	 * @param billNum 单据标识
	 * @return true-可用，false-不可用
	 */
	public static boolean checkIsCanBuildvch(String billNum) {
		QFilter numberQfilter = new QFilter("number", "=", billNum);
		QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
		QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
		// The filters in the array are combined, so a row must match the number, be a bill form
		// model and have the voucher flag set.
		return QueryServiceHelper.exists("bos_entityobject",
				new QFilter[] { numberQfilter, modeltypeQfilter, voucherQfilter });
	}

	/**
	 * Keeps the app's voucher-capable bill ids that also appear in DapUtil's list, in dataset
	 * order; the try block closes the dataset.
	 */
	public static List<String> getBuildVchBillsByBizapp(String bizapp) {
		List<String> billCodeList = new ArrayList<>();
		try (DataSet childDataSet = getBuildVchBillsDataSetByBizapp(bizapp);) {
			List<String> bills = DapUtil.getDapBillEntitys();
			Iterator<Row> childIte = childDataSet.iterator();
			while (childIte.hasNext()) {
				Row rowChild = childIte.next();
				String billCode = rowChild.getString("id");
				if (bills.contains(billCode))
					billCodeList.add(billCode);

			}
		}
		return billCodeList;
	}

	/**
	 * Same selection as getBuildVchBillsByBizapp, but maps each kept id to its name; a HashMap
	 * keeps no order.
	 */
	public static Map<String, String> getBillsIdAndNameByBizapp(String bizapp) {
		List<String> bills = DapUtil.getDapBillEntitys();
		Map<String, String> billObjMap = new HashMap<>();

		try (DataSet childDataSet = getBuildVchBillsDataSetByBizapp(bizapp);) {
			Iterator<Row> childIte = childDataSet.iterator();
			while (childIte.hasNext()) {
				Row rowChild = childIte.next();
				String billCode = rowChild.getString("id");
				if (bills.contains(billCode))
					billObjMap.put(billCode, rowChild.getString("name"));

			}

		}
		return billObjMap;
	}

	/**
	 * The caller owns the returned DataSet and must close it; both callers in this class do so
	 * with try-with-resources.
	 */
	public static DataSet getBuildVchBillsDataSetByBizapp(String bizapp) {
		QFilter bizappidQfilter = new QFilter("bizappid", "=", bizapp);
		QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
		QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
		DataSet childDataSet = QueryServiceHelper.queryDataSet("getBillNumsByBillType",
				"bos_entityobject", "id,name",
				new QFilter[] { bizappidQfilter, modeltypeQfilter, voucherQfilter }, null);
		return childDataSet;
	}

	public static boolean checkIsExistsvchTemplate(String billNo) {
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("fsourcebill", "=", billNo));
		return QueryServiceHelper.exists("ai_vchtemplate", qFilters.toArray(new QFilter[0]));
	}

	/**
	 * 定义的凭证模板
	 */
	public static DynamicObjectCollection getVchTemplate(String nodeId, Long org) {
		// Only templates whose enable value is not "0" are kept, and the org is passed to
		// SysBasePropDataDaoImpl to scope the lookup.
		QFilter[] filterList = new QFilter[] { new QFilter("fsourcebill", "=", nodeId),
				new QFilter("enable", "!=", "0") };
		String selectFields = "id";
		return SysBasePropDataDaoImpl.queryBaseData("ai_vchtemplate", org, selectFields, filterList);
	}

	/**
	 * getBillIds reads begindate and enddate from this row to bound the voucher date filter.
	 */
	public static DynamicObject getPeriodByPkValue(long periodId) {
		String selectFields = "id,begindate,enddate";
		QFilter f = new QFilter("id", "=", periodId);
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", selectFields, new QFilter[] { f });
		return period;
	}

	/**
	 * 
	 * 判断已有凭证的单据数量是否等于所有单据的数量
	 * 
	 * @param billIds
	 * @param acctorgId
	 * @return true or false
	 */
	public static boolean checkIsBuildGlVch(Set<Long> billIds, Long acctorgId) {
		// An empty set gives true, because the voucher count of an empty set is 0.
		return billIds.size() == getVchedBillCount(billIds, acctorgId);
	}

	/**
	 * 获取单据对账生成凭证的单据列表数量
	 * 
	 * @param billIds
	 * @param acctorgId
	 * @return
	 */
	public static int getVchedBillCount(Set<Long> billIds, Long acctorgId) {
		// A set is used because several bills can share one voucher, so each voucher id is kept
		// once.
		Set<Long> vchMap = new HashSet<>(billIds.size());
		// Keeps each IN list at 100000 ids or fewer; for example, 250000 ids run as three queries.
		List<Set<Long>> setList = DapBuildVoucherCommonUtil.splitSet(billIds, 100000);
		for (Set<Long> s : setList) {
			SqlBuilder sql = new SqlBuilder();
			sql.append("select fvoucherid voucherid from t_ai_daptracker where", new Object[0]);
			sql.appendIn(" FSOURCEBILLID ", s.toArray());

			DataSet dataSet = DB.queryDataSet(ReconciliationResultRptHelper.class.getName(), FAHCommonConstant.AI, sql);
			try {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					vchMap.add(row.getLong("voucherid"));
				}
			} finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}

		}
		// If no tracker row matched, 0 is returned without querying gl_voucher.
		if (vchMap.size() > 0) {
			QFilter glidFilter = new QFilter("id", "in", vchMap);
			QFilter glOrgFilter = new QFilter("org", "=", acctorgId);
			List<Object> glids = QueryServiceHelper.queryPrimaryKeys("gl_voucher",
					new QFilter[] { glidFilter, glOrgFilter }, null, vchMap.size());
			if (glids == null)
				return 0;
			// Reverse lookup: only vouchers of acctorgId survive the gl_voucher query, so bills
			// whose vouchers all belong to other orgs drop out here.
			DynamicObjectCollection sourceIds = QueryServiceHelper.query("ai_daptracker", "id,sourcebillid",
					new QFilter("voucherid", "in", glids).toArray());
			Set<Long> sourceid = new HashSet<>();
			for (DynamicObject source : sourceIds) {
				sourceid.add(source.getLong("sourcebillid"));
			}
			// Intersects with the requested ids, because a voucher can also carry bills outside
			// billIds. Example: billIds {1,2,3} with trackers 1→A, 2→B and 4→A, where only A is in
			// the org, gives sourceid {1,4} and a count of 1.
			Set<Long> buildVoucherBillIds = billIds.stream().filter(billId -> sourceid.contains(billId))
					.collect(Collectors.toSet());
			return buildVoucherBillIds.size();
		} else {
			return 0;
		}
	}

	/**
	 * Runs the SQL on the route named by key; the caller must close the DataSet.
	 */
	public static DataSet getNoGenVouchers(String key, String sql, Object[] params) {
		return DB.queryDataSet("kd.fi.ai.formplugin.ReconciliationResultRptHelper", DBRoute.of(key), sql, params);
	}

	/**
	 * For each bill type in billNum that has an exclusion table, counts how many of billIds appear
	 * there for the org and adds the counts together. The same ids are checked against every type.
	 * A null or empty billNum returns 0, and the Long counts are cast down into an int total.
	 */
	public static int getNoGenCount(Set<Long> billIds, List<String> billNum, Long acctorgId) {
		DataSet noGenVouchers;
		int Allnum = 0;
		if (null != billNum && billNum.size() > 0)
			for (int i = 0; i < billNum.size(); ++i) {
				String type = billNum.get(i);
				// Types without such a table are skipped, and so is every type when billIds is
				// empty.
				if (kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil.getDistributeHasDapWBill(type) && billIds.size() > 0) {
					int size = billIds.size();
					// Ids are sent in batches of 5000 placeholders; for example, 12000 ids flush
					// at 5000, at 10000 and at the final 2000.
					if (size > 5000) {
						Set<Long> ids = new HashSet<Long>(5000);
						int count = 0;
						for (Long billid : billIds) {
							ids.add(billid);
							count++;
							// count == size flushes the last partial batch; when size is an exact
							// multiple of 5000 both tests hit on the same id, so no empty batch is
							// sent.
							if (count % 5000 == 0 || count == size) {
								String joinIds = QFilterBuilder.buildSQLParamHolder(ids.size());
								// The org id is written into the SQL text, while the bill ids are
								// bound as parameters that match the generated placeholders.
								String sql = "SELECT COUNT(1) NUM FROM "
										+ kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil.getBlackTableName(type)
										+ " WHERE FORGID = " + acctorgId + " AND FSOURCEBILLID IN " + joinIds;
								noGenVouchers = getNoGenVouchers(
										kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil.getDBRouteKey(type), sql,
										ids.toArray());
								Iterator<Row> iterRow = noGenVouchers.iterator();
								Long num;
								// The update clause runs after each body, so every row's NUM is
								// added once it has been read.
								for (; iterRow.hasNext(); Allnum = (int) (Allnum + num)) {
									Row row = (Row) iterRow.next();
									num = row.getLong("NUM");
								}
								noGenVouchers.close();
								// The set is reused, so clearing it makes the next batch start
								// empty.
								ids.clear();
							}
						}
					} else {
						String joinIds = QFilterBuilder.buildSQLParamHolder(billIds.size());
						String sql = "SELECT COUNT(1) NUM FROM "
								+ kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil.getBlackTableName(type)
								+ " WHERE FORGID = " + acctorgId + " AND FSOURCEBILLID IN " + joinIds;
						noGenVouchers = getNoGenVouchers(kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil.getDBRouteKey(type),
								sql, billIds.toArray());
						Iterator<Row> iterRow = noGenVouchers.iterator();

						while (iterRow.hasNext()) {
							Row row = (Row) iterRow.next();
							Long num = row.getLong("NUM");
							Allnum = (int) (Allnum + num);
						}
						noGenVouchers.close();
					}
				}
			}
		return Allnum;
	}

	/**
	 * Returns every source bill id in the type's exclusion table for the org, or an empty list
	 * when the type has no such table.
	 */
	public static List<Long> getNoGenCountBill(String billtype, Long acctorgId) {
		List<Long> list = new ArrayList<Long>(16);

		if (kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil.getDistributeHasDapWBill(billtype)) {
			String sql = "SELECT FSOURCEBILLID ID FROM "
					+ kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil.getBlackTableName(billtype)
					+ " WHERE FORGID = " + acctorgId + ";";
			try (DataSet noGenVouchers = DB.queryDataSet("kd.fi.ai.formplugin.ReconciliationResultRptHelper",
					DBRoute.of(kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil.getDBRouteKey(billtype)), sql);) {
				Iterator<Row> iterRow = noGenVouchers.iterator();
				while (iterRow.hasNext()) {
					Row row = iterRow.next();
					list.add(row.getLong("ID"));
				}
			}

		}
		return list;
	}

	public static DynamicObjectCollection getReconciliations(String algoKey, String selectFields, QFilter[] filters) {
		DynamicObjectCollection reconciliationScheme = QueryServiceHelper
				.query(algoKey, "ai_reconciliation_scheme", selectFields, filters, null);
		return reconciliationScheme;
	}

	/**
	 * 获取有凭证模板的单据ID
	 */
	protected List<Map<String, Object>> getBillIds(String billNum, Long acctorgId, Long periodId) {
		// The excluded ids are loaded once and then checked against the bills of every template.
		List<Long> list = getNoGenCountBill(billNum, acctorgId);
		List<Map<String, Object>> billObjList = new ArrayList<>();
		DynamicObjectCollection vchTemplateColl = getVchTemplate(billNum, acctorgId);
		// Without an enabled template no bills are returned, although the exclusion table has
		// already been read.
		if (null == vchTemplateColl || vchTemplateColl.size() == 0) {
			return billObjList;
		}
		// 业务日期
		String vchDate = "";
		// 财务组织
		String bizorg = "";
		// 单据编号
		String billNoField = "";
		// Only the keys are used: templates that produce the same field list and filters run a
		// single query.
		Map<String, Boolean> isQueryMap = new LinkedHashMap<>();
		Iterator<DynamicObject> iterator = vchTemplateColl.iterator();

		// 根据凭证模板获取字段获取对应的业务日期、财务组织
		while (iterator.hasNext()) {
			DynamicObject vchTemplate = iterator.next();
			Long vchTemplateId = vchTemplate.getLong("id");
			Map<String, Object> dataFromVchtemplate = getDataFromVchtemplate(vchTemplateId);
			vchDate = (String) dataFromVchtemplate.get("vchDate");
			bizorg = (String) dataFromVchtemplate.get("acctOrg");

			billNoField = DapBuildVoucherCommonUtil.getBillNoFormBill(billNum);
			StringBuilder sf = new StringBuilder("id,");
			sf.append(billNoField);
			sf.append(",").append(bizorg);

			// The template's org field must hold one of the business orgs that DapUtil maps from
			// acctorgId.
			QFilter acctOrgFilter = new QFilter((String) dataFromVchtemplate.get("acctOrg"), "in",
					DapUtil.getBizOrgIds(acctorgId));
			List<QFilter> qFilterArr = new ArrayList<>();

			qFilterArr.add(acctOrgFilter);
			// A date range, inclusive at both ends and taken from the period, is added only when
			// the template names a date field.
			if (StringUtils.isNotEmpty(vchDate)) {
				sf.append(",").append(vchDate);
				DynamicObject period = ReconciliationResultRptHelper.getPeriodByPkValue(periodId);
				Date begindate = period.getDate("begindate");
				Date enddate = period.getDate("enddate");
				QFilter begindateFilter = new QFilter((String) dataFromVchtemplate.get("vchDate"), ">=", begindate);
				QFilter enddateFilter = new QFilter((String) dataFromVchtemplate.get("vchDate"), "<=", enddate);
				qFilterArr.add(begindateFilter);
				qFilterArr.add(enddateFilter);
			}
			// For fa_card_fin only, two extra filters on bizperiod and period are added.
			if ("fa_card_fin".equals(billNum)) {
				QFilter cardFiter = new QFilter("bizperiod", "=", "period", true);
				QFilter cardFiter2 = new QFilter("period", "<>", Integer.valueOf(0));
				qFilterArr.add(cardFiter);
				qFilterArr.add(cardFiter2);
			}
			// The key joins the bill type, the field list and the string form of the filters.
			String caCheKey = billNum + sf + qFilterArr;
			if (isQueryMap.containsKey(caCheKey)) {
				continue;
			}
			isQueryMap.put(caCheKey, true);
			DynamicObjectCollection billObjs = QueryServiceHelper.query(billNum, sf.toString(),
					qFilterArr.toArray(new QFilter[0]));
			for (DynamicObject billObj : billObjs) {
				Map<String, Object> billObjMap = new HashMap<>();
				// Excluded bills are skipped; contains compares the ids with Long equality.
				if (list.contains(billObj.get("id"))) {
					continue;
				}
				billObjMap.put("id", billObj.get("id"));
				billObjMap.put("billno", billObj.get(billNoField));
				billObjMap.put("sourcebilltype", billNum);
				billObjMap.put("bizorg", billObj.get(bizorg));
				// The values newdate and lastdate are not read from the bill, so no vchDate entry
				// is stored for them.
				if (StringUtils.isNotEmpty(vchDate) && !"newdate".equals(vchDate) && !"lastdate".equals(vchDate)) {
					billObjMap.put("vchDate", billObj.get(vchDate.trim()));// 系统日期处理没有字段默认当前日期，不用设置
				}
				billObjList.add(billObjMap);
			}
		}
		// A bill matched by two templates with different queries appears once for each of them.
		return billObjList;
	}

	/**
	 * Returns true when the trimmed text is one or more ASCII letters: "abc " gives true, while
	 * "a1" and "" give false.
	 */
	private boolean is_a_word(String str) {
		str = str.trim();
		Pattern p = Pattern.compile("^[A-Za-z]+$");
		Matcher m = p.matcher(str);
		return m.matches();
	}

	/**
	 * Loads the template, deserializes its fxml with the localized fxmllang, and returns the field
	 * names of the voucher date and the accounting org; a blank fxml yields an empty map.
	 */
	private Map<String, Object> getDataFromVchtemplate(Long pkValue) {

		Map<String, Object> map = new HashMap<>();
		MainEntityType vchtemplateType = EntityMetadataCache.getDataEntityType("ai_vchtemplate");
		DynamicObject vchTempObj = BusinessDataReader.loadSingle(pkValue, vchtemplateType);
		String toJson = vchTempObj.getString("fxml");
		ILocaleValue<String> langJsons = (ILocaleValue<String>) vchTempObj.get("fxmllang");
		if (!StringUtils.isBlank(toJson)) {
			VCHTemplate vchTemplate = VCHTemplate.deserializeFromString(toJson, langJsons);
			// If the second date setting is absent, vchDate is null and getBillIds applies no date
			// range.
			String voucherdate = vchTemplate.getVchDateSet2() == null ? null
					: vchTemplate.getVchDateSet2().getSingleField();
			String acctOrgSet = vchTemplate.getAcctOrgSet();
			map.put("vchDate", voucherdate);
			map.put("acctOrg", acctOrgSet);
		}
		return map;
	}

}
