/*
 * Queries event lines by their business dimension values and shows those values as text.
 * queryBizDimDateSet builds one SQL over event lines joined to their value rows, adds one
 * condition per filled condition row through appendCondition, and reports progress and the result
 * through the task status push. queryDimData turns value rows back into display text through
 * showValue, which looks up base data names or rows of a value table. The remaining methods read,
 * add and delete rows of the query history table.
 */
package kd.fi.v2.fah.dao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.task.FahTaskStatusPushService;

/**
 * The business dimension data query: finds the event lines whose dimension values match the
 * conditions, reads the dimension values of lines for display, and keeps the history of queries
 * (t_fah_bizdim_query_his).
 *
 * A line's dimension values are a row of t_fah_dimgrp_values: its combination (fdimgrpid) and one
 * fidvalueN column per dimension, N being the dimension's place (fseq) among the combination's
 * default dimension rows (fah_biz_dimgrp_en). Base and assistant data values are ids; text,
 * amount and date values are ids of rows of t_fah_dim_txtvalue, t_fah_dim_amtvalue and
 * t_fah_dim_dtvalue; booleans are 1 and -1.
 */
public class BizDimDao {
    private static final String TASK_TYPE = "FahBizDataQuery";
    private static final String CONDITION_ENTRY = "conditionentry";

    /** The past queries, newest first. */
    public static DataSet getQueryHistory() {
        // The caller gets the open DataSet and has to close it.
        return DB.queryDataSet(BizDimDao.class.getName(), FAHCommonConstant.AI,
            "select ftransid, fcreatedt, fcompleteddt, fqueryplaninfo fQueryPlanInfo from t_fah_bizdim_query_his order by fcreatedt desc");
    }

    public static void deleteHistory(Set<Long> ids) {
        SqlBuilder sql = new SqlBuilder();
        // Deletes the history rows whose transaction id is in the set, passing the ids as
        // parameters.
        sql.append("delete from t_fah_bizdim_query_his where").appendIn(" ftransid", ids.toArray());
        DB.execute(FAHCommonConstant.AI, sql.getSQL(), sql.getParams());
    }

    public static void insertQueryHistory(Long batchId, Date start, Date end, String planInfo) {
        // One row per query run, keyed by the batch id, with its start and end times and the plan
        // text.
        DB.execute(FAHCommonConstant.AI,
            "insert into t_fah_bizdim_query_his (ftransid, fcreatedt, fcompleteddt, fqueryplaninfo) values (?, ?, ?, ?)",
            new Object[]{batchId, start, end, planInfo});
    }

    /**
     * Runs the query of the model's conditions (rows of the condition entry: a dimension type and
     * its values) and pushes the result as the task's status at 99 percent: a Base64 map of "ids",
     * the matching event line ids, and "msg", the query plan text.
     */
    public static void queryBizDimDateSet(IDataModel model, Long batchId) {
        // Progress is pushed under this task type and the batch id, so readers of the batch's
        // status see 50 while the query runs and 99 with the result.
        FahTaskStatusPushService push = new FahTaskStatusPushService(TASK_TYPE, batchId);
        SqlBuilder sql = new SqlBuilder();
        // The always-true 1 = 1 lets every condition start with "and"; the conditions of all rows
        // are joined by "and", so a line must match each of them.
        sql.append("select l.fentryid from t_fah_event_line l join t_fah_dimgrp_values v on l.fdimgrpvalid = v.fid where 1 = 1");
        StringBuilder plan = new StringBuilder();
        for (DynamicObject row : model.getEntryEntity(CONDITION_ENTRY)) {
            DynamicObject type = row.getDynamicObject("asstacttype");
            String valueJson = row.getString("valuejson");
            // Rows without a type or values add neither a condition nor plan text; with no usable
            // row the query returns every event line that has a value row.
            if (type == null || valueJson == null || valueJson.isEmpty()) {
                continue;
            }
            // The values are stored as a Base64-serialized list, and the cast relies on that form.
            List<Object> values = (List<Object>) SerializationUtils.deSerializeFromBase64(valueJson);
            appendCondition(sql, type, values);
            // E.g. two rows give "Customer = A; Project = B"; the separator is added only once the
            // plan already has text.
            plan.append(plan.length() == 0 ? "" : "; ").append(type.getString("name")).append(" = ").append(row.getString("queryvalue"));
        }
        push.updateStatus(50, ResManager.loadKDString("正在查询业务维度数据", "BizDimDao_0", "fi-ai-formplugin"));
        List<Long> ids = new ArrayList<>();
        // try-with-resources closes the DataSet even when reading fails; ids are kept in the order
        // the database returns them.
        try (DataSet rows = DB.queryDataSet(BizDimDao.class.getName(), FAHCommonConstant.AI, sql)) {
            for (Row row : rows) {
                ids.add(row.getLong("fentryid"));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("ids", ids);
        // With no condition the message says so, instead of an empty plan.
        result.put("msg", plan.length() == 0 ? ResManager.loadKDString("无查询条件", "BizDimDao_1", "fi-ai-formplugin") : plan.toString());
        // The result travels Base64-serialized inside the status text, so whoever reads the status
        // must deserialize it to get the ids.
        push.updateStatus(99, SerializationUtils.serializeToBase64(result));
    }

    /** Lines whose combination holds the dimension with one of the values; none when no combination holds it. */
    private static void appendCondition(SqlBuilder sql, DynamicObject type, List<Object> values) {
        // Only the default dimension rows (fcustgrpid 0) of each combination that includes this
        // dimension type are used.
        QFilter filter = new QFilter("fbizdimtypeid", "=", type.getLong("id")).and(new QFilter("fcustgrpid", "=", 0L));
        // Starting with 1 = 0 makes the group false when no combination holds the dimension, and
        // lets each combination add its own "or" branch.
        sql.append(" and (1 = 0");
        for (DynamicObject dim : QueryServiceHelper.query("fah_biz_dimgrp_en", "fid,fseq", filter.toArray())) {
            // The dimension's place picks the column, e.g. fseq 3 gives v.fidvalue3; that place
            // holds only within this combination, hence the fdimgrpid test beside it.
            String column = "v.fidvalue" + dim.getInt("fseq");
            sql.append(" or (v.fdimgrpid = ? and ", dim.getLong("fid"));
            DataValueTypeEnum dataType = DataValueTypeEnum.getEnumByAsstActType(type.getString("datatype"));
            String valueTable = valueTable(dataType);
            if (valueTable != null) {
                // Text, amount and date values are matched on the stored value in the value table,
                // whose row ids the column holds.
                sql.append(column + " in (select fid from " + valueTable + " where").appendIn(" fdimvalue", values.toArray()).append(")");
            } else if (dataType == DataValueTypeEnum.Bool) {
                List<Object> codes = new ArrayList<>();
                for (Object v : values) {
                    // E.g. true, "true" or "1" give 1 and anything else gives -1, the stored forms
                    // of yes and no.
                    codes.add(Boolean.parseBoolean(String.valueOf(v)) || "1".equals(String.valueOf(v)) ? 1L : -1L);
                }
                sql.appendIn(column, codes.toArray());
            } else {
                // Other types, such as base and assistant data, are compared with the column
                // directly as ids.
                sql.appendIn(column, values.toArray());
            }
            sql.append(")");
        }
        sql.append(")");
    }

    /**
     * Only text, decimal and date types have a value table; null tells callers to compare the
     * column itself.
     */
    private static String valueTable(DataValueTypeEnum dataType) {
        if (dataType == DataValueTypeEnum.String) {
            return "t_fah_dim_txtvalue";
        }
        if (dataType == DataValueTypeEnum.Decimal) {
            return "t_fah_dim_amtvalue";
        }
        if (dataType == DataValueTypeEnum.Date) {
            return "t_fah_dim_dtvalue";
        }
        return null;
    }

    /**
     * The dimension values of the value rows, for display: value row id to (dimension type number
     * in lower case, shown value).
     */
    public static Map<Long, Map<String, String>> queryDimData(List<Long> dimGrpValIds) {
        Map<Long, Map<String, String>> result = new HashMap<>();
        // Null or empty input gives an empty map without touching the database.
        if (dimGrpValIds == null || dimGrpValIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select * from t_fah_dimgrp_values where").appendIn(" fid", dimGrpValIds.toArray());
        Map<Long, List<DynamicObject>> dimsOfCombination = new HashMap<>();
        try (DataSet rows = DB.queryDataSet(BizDimDao.class.getName(), FAHCommonConstant.AI, sql)) {
            for (Row row : rows) {
                // A combination's dimension rows, ordered by fseq, are queried once per call and
                // reused for each of its value rows.
                List<DynamicObject> dims = dimsOfCombination.computeIfAbsent(row.getLong("fdimgrpid"), id ->
                    QueryServiceHelper.query("fah_biz_dimgrp_en",
                        "fseq,fbizdimtypeid.number number,fbizdimtypeid.datatype datatype,fbizdimtypeid.valuesource.number valuesource",
                        new QFilter("fid", "=", id).and(new QFilter("fcustgrpid", "=", 0L)).toArray(), "fseq"));
                Map<String, String> values = new LinkedHashMap<>();
                for (DynamicObject dim : dims) {
                    String column = "fidvalue" + dim.getInt("fseq");
                    // A place without a matching column in the value row shows as null instead of
                    // failing the read.
                    Object id = row.getRowMeta().getFieldIndex(column, false) < 0 ? null : row.get(column);
                    // Keys are type numbers in lower case, so callers can look them up without
                    // caring how the number was entered.
                    values.put(dim.getString("number").toLowerCase(), showValue(dim, id));
                }
                result.put(row.getLong("fid"), values);
            }
        }
        return result;
    }

    private static String showValue(DynamicObject dim, Object id) {
        // A dimension with no value shows as null.
        if (id == null) {
            return null;
        }
        DataValueTypeEnum dataType = DataValueTypeEnum.getEnumByAsstActType(dim.getString("datatype"));
        if (dataType == null) {
            // An unknown data type shows the raw stored id as text.
            return String.valueOf(id);
        }
        switch (dataType) {
            case BaseProp:
            case AssistProp:
                // Base data is read from the entity named by the type's value source, and
                // assistant data from bos_assistantdata_detail; a missing source or record gives
                // null.
                String entity = dataType == DataValueTypeEnum.BaseProp ? dim.getString("valuesource") : "bos_assistantdata_detail";
                DynamicObject base = entity == null ? null
                    : QueryServiceHelper.queryOne(entity, "name", new QFilter("id", "=", id).toArray());
                return base == null ? null : base.getString("name");
            case Bool:
                long code = ((Number) id).longValue();
                // 1 shows as yes and -1 as no; any other code shows null.
                return code == 1L ? ResManager.loadKDString("是", "BizDimDao_2", "fi-ai-formplugin")
                    : code == -1L ? ResManager.loadKDString("否", "BizDimDao_3", "fi-ai-formplugin") : null;
            default:
                SqlBuilder sql = new SqlBuilder();
                // The stored id is the fid of a row in the type's value table; a missing row shows
                // null.
                sql.append("select fdimvalue from " + valueTable(dataType) + " where fid = ?", id);
                try (DataSet rows = DB.queryDataSet(BizDimDao.class.getName(), FAHCommonConstant.AI, sql)) {
                    if (!rows.hasNext()) {
                        return null;
                    }
                    Object v = rows.next().get("fdimvalue");
                    // Amounts lose trailing zeros without scientific notation, e.g. 12.500 shows
                    // as 12.5 and 1000.00 as 1000.
                    return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
                }
        }
    }
}
