package kd.fi.v2.fah.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the mapping and configuration forms.
 */
public class FahMappingUtils {

    /** Whether another row of the entity (not the one with the given id) already has the number. */
    public static boolean isNumberRepeat(String entity, String number, Object id) {
        QFilter filter = new QFilter("number", "=", number);
        if (id != null) {
            filter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists(entity, new QFilter[]{filter});
    }

    public static final String STRUC_ENTITY = "fah_flex_struc_type";

    /**
     * The fields of the structure (fah_flex_struc_type) that a value set or mapping type, a row of
     * typeEntity, is built on, in entry order; empty when the type or its structure is missing.
     */
    public static java.util.List<kd.fi.v2.fah.models.flex.FlexFieldCfg> getStrucFields(String typeEntity, Long typeId) {
        java.util.List<kd.fi.v2.fah.models.flex.FlexFieldCfg> fields = new java.util.ArrayList<>();
        kd.bos.dataentity.entity.DynamicObject type = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(typeId, typeEntity);
        kd.bos.dataentity.entity.DynamicObject strucRef = type == null ? null : type.getDynamicObject("struc");
        kd.bos.dataentity.entity.DynamicObject struc = strucRef == null ? null
            : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(strucRef.getPkValue(), STRUC_ENTITY);
        if (struc == null) {
            return fields;
        }
        kd.fi.v2.fah.models.flex.FlexStrucCfg strucCfg = new kd.fi.v2.fah.models.flex.FlexStrucCfg(struc.getLong("id"), struc.getString("number"));
        for (kd.bos.dataentity.entity.DynamicObject entry : struc.getDynamicObjectCollection("entryentity")) {
            fields.add(new kd.fi.v2.fah.models.flex.FlexFieldCfg(entry.getLong("id"), entry.getString("attnum"),
                entry.getString("attname"), entry.getString("fieldusagetype"), strucCfg));
        }
        return fields;
    }

    /** The table of the value rows of mapping types, one column per structure field (its flex field number). */
    public static final String MAPVAL_TABLE = "t_fah_flex_mapval";

    /**
     * The value rows of the mapping type in the orgs, ordered by org and serial number: fid,
     * fserialnum, forgid and the flex field columns that flexFieldNumMap names (its maps' keys).
     * Only the serial numbers of filterSerialNums when given, none of excludeSerialNums, and those
     * passing the search. The query is known by the page's unique id.
     */
    public static kd.bos.algo.DataSet queryMapVal(Long mapTypeId, java.util.Collection<Long> orgIds,
            java.util.Set<Integer> filterSerialNums, java.util.Set<Integer> excludeSerialNums,
            java.util.Map<String, String>[] flexFieldNumMap, String uniquePageId, kd.bos.db.SqlBuilder search) {
        kd.bos.db.SqlBuilder sql = new kd.bos.db.SqlBuilder();
        sql.append("select fid, fserialnum, forgid");
        java.util.Set<String> columns = new java.util.LinkedHashSet<>();
        for (java.util.Map<String, String> fields : flexFieldNumMap == null ? new java.util.Map[0] : flexFieldNumMap) {
            if (fields != null) {
                columns.addAll(fields.keySet());
            }
        }
        for (String column : columns) {
            if (!column.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                throw new IllegalArgumentException("bad column " + column);
            }
            sql.append(", " + column);
        }
        sql.append(" from " + MAPVAL_TABLE + " where fmaptypeid = ?", mapTypeId);
        sql.appendIn(" and forgid", orgIds == null ? new Object[0] : orgIds.toArray());
        if (filterSerialNums != null) {
            sql.appendIn(" and fserialnum", filterSerialNums.toArray());
        }
        if (excludeSerialNums != null && !excludeSerialNums.isEmpty()) {
            sql.appendIn(" and fserialnum not", excludeSerialNums.toArray());
        }
        if (search != null && !search.isEmpty()) {
            sql.append(" and ").appendSqlBuilder(search);
        }
        sql.append(" order by forgid, fserialnum");
        return kd.bos.db.DB.queryDataSet(uniquePageId, kd.fi.v2.fah.constant.FAHCommonConstant.FI, sql);
    }
}
