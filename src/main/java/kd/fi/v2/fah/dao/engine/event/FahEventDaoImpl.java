package kd.fi.v2.fah.dao.engine.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads an event's lines, their business dimension data and their subledger entries.
 *
 * Event lines are in t_fah_event_line, or in t_fah_event_line_temp while the event is still being
 * created; the lines whose subledger entries failed are in t_fah_event_line_error. A line's
 * dimension values are a row of t_fah_dimgrp_values (t_fah_dimgrp_values_fail when reading them
 * failed, with the messages in fmsg), one fIDValueN column per dimension of the combination
 * (fdimgrpid), in the order of the combination's dimension rows (fah_biz_dimgrp_en). Text, date
 * and amount values are kept in t_fah_dim_txtvalue, t_fah_dim_dtvalue and t_fah_dim_amtvalue.
 */
public class FahEventDaoImpl {
    private static final DBRoute ROUTE = new DBRoute("ai");
    private static final String LINE_FIELDS = "eventlinedata.fentryid, eventlinedata.fseq, eventlinedata.flinetypeid, "
        + "eventlinedata.fcurrencyid, eventlinedata.famount, eventlinedata.flinestatus, eventlinedata.fbizlinestatus, "
        + "eventlinedata.fmsg";
    private static final String FAIL = "3";

    /**
     * A page of the event's lines that pass the conditions: with onlyFail, only failed lines (the
     * line status of temporary lines, the business data status of formal ones).
     */
    public static DataSet getEventLineData(Long eventId, boolean isTemp, boolean onlyFail, SqlBuilder querySql, int start, int rows) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select " + LINE_FIELDS + " from " + lineTable(isTemp) + " eventlinedata");
        appendLineConditions(sql, eventId, isTemp, onlyFail, querySql);
        sql.append(" order by eventlinedata.fseq limit ? offset ?", rows, start);
        return DB.queryDataSet(FahEventDaoImpl.class.getName(), ROUTE, sql);
    }

    /** How many of the event's lines pass the same conditions. */
    public static int getDataRowCount(Long eventId, boolean isTemp, boolean onlyFail, SqlBuilder querySql) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select count(1) cnt from " + lineTable(isTemp) + " eventlinedata");
        appendLineConditions(sql, eventId, isTemp, onlyFail, querySql);
        return count(sql);
    }

    private static String lineTable(boolean isTemp) {
        return isTemp ? "t_fah_event_line_temp" : "t_fah_event_line";
    }

    private static void appendLineConditions(SqlBuilder sql, Long eventId, boolean isTemp, boolean onlyFail, SqlBuilder querySql) {
        sql.append(" where eventlinedata.fid = ?", eventId);
        if (onlyFail) {
            sql.append(isTemp ? " and eventlinedata.flinestatus = ?" : " and eventlinedata.fbizlinestatus = ?", FAIL);
        }
        if (querySql != null && !querySql.isEmpty()) {
            sql.append(" and (").appendSqlBuilder(querySql).append(")");
        }
    }

    /** A page of the event's lines whose subledger entries failed. */
    public static DataSet getErrorEventLineData(Long eventId, int start, int rows) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select " + LINE_FIELDS.replace(", eventlinedata.flinestatus, eventlinedata.fbizlinestatus", "")
            + " from t_fah_event_line_error eventlinedata where eventlinedata.fid = ?", eventId);
        sql.append(" order by eventlinedata.fseq limit ? offset ?", rows, start);
        return DB.queryDataSet(FahEventDaoImpl.class.getName(), ROUTE, sql);
    }

    public static int getErrorEventLineDataRowCount(Long eventId) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select count(1) cnt from t_fah_event_line_error where fid = ?", eventId);
        return count(sql);
    }

    private static int count(SqlBuilder sql) {
        try (DataSet rows = DB.queryDataSet(FahEventDaoImpl.class.getName(), ROUTE, sql)) {
            return rows.hasNext() ? rows.next().getLong("cnt").intValue() : 0;
        }
    }

    private static String valueTable(boolean isFailure) {
        return isFailure ? "t_fah_dimgrp_values_fail" : "t_fah_dimgrp_values";
    }

    /**
     * The dimensions of the line's combination, in the order of its value columns: dimension
     * type (fBizDimTypeId), its data type, inner id, base data source and assistant data type.
     */
    public static DataSet getBizDimension(Long lineId, boolean isFailure) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select v.fdimgrpid from t_fah_event_line l join " + valueTable(isFailure)
            + " v on l.fdimgrpvalid = v.fid where l.fentryid = ?", lineId);
        List<Object> combineIds = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet(FahEventDaoImpl.class.getName(), ROUTE, sql)) {
            for (Row row : rows) {
                combineIds.add(row.getLong("fdimgrpid"));
            }
        }
        QFilter filter = new QFilter("fid", "in", combineIds.isEmpty() ? Collections.singletonList(0L) : combineIds)
            .and(new QFilter("fcustgrpid", "=", 0L));
        return QueryServiceHelper.queryDataSet(FahEventDaoImpl.class.getName(), "fah_biz_dimgrp_en",
            "fbizdimtypeid.id fBizDimTypeId,fbizdimtypeid.datatype fdatatype,fdiminnerid,"
                + "fbizdimtypeid.valuesource.number fvaluesource,fbizdimtypeid.assistanttype.id fassistanttype",
            filter.toArray(), "fseq");
    }

    /**
     * The line's dimension value row; idValueSql names its value columns
     * ("dimgrpvalues.fIDValue1 fIDValue1,..."). With isFailure it has the messages (fmsg) too.
     */
    public static DataSet getBizData(Long lineId, boolean isFailure, String idValueSql) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select " + idValueSql + (isFailure ? ", dimgrpvalues.fmsg" : "") + " from t_fah_event_line l join "
            + valueTable(isFailure) + " dimgrpvalues on l.fdimgrpvalid = dimgrpvalues.fid where l.fentryid = ?", lineId);
        return DB.queryDataSet(FahEventDaoImpl.class.getName(), ROUTE, sql);
    }

    public static DataSet getTxtValue(Set<Long> ids) {
        return values("t_fah_dim_txtvalue", ids);
    }

    public static DataSet getDtValue(Set<Long> ids) {
        return values("t_fah_dim_dtvalue", ids);
    }

    public static DataSet getAmtValue(Set<Long> ids) {
        return values("t_fah_dim_amtvalue", ids);
    }

    private static DataSet values(String table, Set<Long> ids) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fdimvalue fDimValue from " + table + " where").appendIn(" fid", ids.toArray());
        return DB.queryDataSet(FahEventDaoImpl.class.getName(), ROUTE, sql);
    }

    /**
     * The subledger entry lines made from the event line, with their headers (t_fah_ae_headers and
     * t_fah_ae_lines; the _temp tables, with their error flags and messages, before they are final).
     */
    public static DataSet getXlaData(boolean isTemp, Long eventId, Long lineId) {
        String suffix = isTemp ? "_temp" : "";
        SqlBuilder sql = new SqlBuilder();
        sql.append("select th.facctpurposeid acctpurpose, th.forgid org, th.fbooktypeid booktype, tl.fdescription edescription, "
            + "tl.faccountid account, tl.fassgrpid assgrp, tl.foridebit oridebit, tl.foricredit oricredit, "
            + "tl.fdebitlocal debitlocal, tl.fcreditlocal creditlocal, tl.fmaincfassgrpid maincf_assgrp, "
            + "tl.fmaincfitemid maincf_item, tl.fsupcfitemid supcf_itemid, tl.fmeasureunitid measureunit, "
            + "tl.fquantity quantity, tl.fprice price, tl.fexpiredate expiredate, tl.fbusinessnum businessnum, "
            + "tl.fcurrencyid currency, tl.flocalrate localrate, th.flocalcurrencyid localcurrency, "
            + "th.fdescription description, th.fcreatorid creator, th.fattachment attachment, th.fvouchertypeid vouchertype"
            + (isTemp ? ", th.fiserror headiserror, tl.fiserror lineiserror, th.ferrormessage headerrormessage, "
                + "tl.ferrormessage lineerrormessage" : "")
            + " from t_fah_ae_headers" + suffix + " th join t_fah_ae_lines" + suffix + " tl on th.fid = tl.fid"
            + " where th.fsrceventid = ? and tl.fsrcevtlineid = ? order by tl.fseq", eventId, lineId);
        return DB.queryDataSet(FahEventDaoImpl.class.getName(), ROUTE, sql);
    }
}
