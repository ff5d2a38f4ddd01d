/*
 * Stores and reads two lists per mapping type, each in its own entity: the applicable
 * organisations (fah_mapping_type_org) and the value rows (fah_flex_mapval). Both save methods
 * replace rather than merge. They first delete every row of the type, then insert the given list
 * anew, numbering seq from 1 in list order. The query methods sort by seq, so they return a list
 * in the order it was saved. Org rows come back as MappingValueTypeOrg objects and value rows as
 * maps of field key to text, while queryOrgNameNumberMap resolves org ids against bos_org.
 */
package kd.fi.v2.fah.dao.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.models.MappingValueTypeOrg;

/**
 * Keeps the applicable organisations of mapping types in fah_mapping_type_org, one row per type
 * and organisation.
 */
public class MappingValueDaoImpl implements MappingValueDao {
    public static final String ORG_ENTITY = "fah_mapping_type_org";

    /**
     * These are the columns read back per org row; typeentity is written on save but not selected
     * here, so it never reaches a MappingValueTypeOrg.
     */
    private static final String FIELDS = "id,typeid,orgid,number,name,description,orgtype,iscustom,seq";

    @Override
    public List<MappingValueTypeOrg> queryOrgRecordsByTypeId(Long typeId) {
        List<MappingValueTypeOrg> result = new ArrayList<>();
        // A null type id yields an empty list without running a query.
        if (typeId == null) {
            return result;
        }
        QFilter filter = new QFilter("typeid", "=", typeId);
        // Sorting on seq gives back the saving order, because saveValMapOrg numbers the rows 1, 2,
        // 3 in list order.
        for (DynamicObject row : QueryServiceHelper.query(ORG_ENTITY, FIELDS, filter.toArray(), "seq")) {
            result.add(new MappingValueTypeOrg(row.getLong("orgid"), row.getString("number"), row.getString("name"),
                row.getString("description"), row.getString("orgtype"), row.getBoolean("iscustom")));
        }
        return result;
    }

    @Override
    public void saveValMapOrg(List<MappingValueTypeOrg> orgs, Long typeId, String typeEntity) {
        // The delete runs before the empty check, so passing null or an empty list clears all orgs
        // of the type.
        DeleteServiceHelper.delete(ORG_ENTITY, new QFilter("typeid", "=", typeId).toArray());
        if (orgs == null || orgs.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(orgs.size());
        int seq = 1;
        for (MappingValueTypeOrg org : orgs) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ORG_ENTITY);
            row.set("typeid", typeId);
            row.set("typeentity", typeEntity);
            row.set("orgid", org.getId());
            row.set("number", org.getNumber());
            row.set("name", org.getName());
            row.set("description", org.getDescription());
            row.set("orgtype", org.getOrgType());
            row.set("iscustom", org.isCustom());
            // seq counts from 1 in list order; for three orgs the rows get 1, 2 and 3.
            row.set("seq", seq++);
            rows.add(row);
        }
        // All new rows are written in a single save call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Per org id: its number (key) and name (value). */
    public java.util.Map<Long, kd.fi.bd.model.common.PairTuple<String, String>> queryOrgNameNumberMap(java.util.Set<Long> orgIds) {
        java.util.Map<Long, kd.fi.bd.model.common.PairTuple<String, String>> out = new java.util.HashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return out;
        }
        // Ids not found in bos_org get no entry; for ids {1, 2} where only 1 exists, the map holds
        // just key 1.
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id,number,name", new QFilter("id", "in", orgIds).toArray())) {
            out.put(row.getLong("id"), new kd.fi.bd.model.common.PairTuple<>(row.getString("number"), row.getString("name")));
        }
        return out;
    }

    /** The value rows of value sets and mapping types: maptype, seq and one field per structure field number. */
    public static final String VALUE_ENTITY = "fah_flex_mapval";

    /**
     * These keys are dropped when a loaded value row becomes a map, so the map keeps only the
     * remaining columns of the row.
     */
    private static final java.util.Set<String> VALUE_OWN_FIELDS = new java.util.HashSet<>(java.util.Arrays.asList("id", "maptype", "seq"));

    @Override
    public List<java.util.Map<String, String>> queryValues(Long typeId) {
        List<java.util.Map<String, String>> result = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(VALUE_ENTITY, null, new QFilter("maptype", "=", typeId).toArray(), "seq")) {
            java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
            // Every other property of the row is kept under its own key, in the row's property
            // order, as text; a null value stays null.
            for (java.util.Map.Entry<String, Object> e : row.values().entrySet()) {
                if (!VALUE_OWN_FIELDS.contains(e.getKey())) {
                    values.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
                }
            }
            result.add(values);
        }
        return result;
    }

    @Override
    public void saveValues(Long typeId, List<java.util.Map<String, String>> rows) {
        // As with the orgs, the type's old rows are deleted first, so an empty list leaves the
        // type with no value rows.
        DeleteServiceHelper.delete(VALUE_ENTITY, new QFilter("maptype", "=", typeId).toArray());
        List<DynamicObject> saved = new ArrayList<>(rows.size());
        int seq = 1;
        for (java.util.Map<String, String> values : rows) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(VALUE_ENTITY);
            row.set("maptype", typeId);
            row.set("seq", seq++);
            // Each map key is written as a field name of the new row, with its text as the value.
            for (java.util.Map.Entry<String, String> e : values.entrySet()) {
                row.set(e.getKey(), e.getValue());
            }
            saved.add(row);
        }
        // The save is skipped when there is nothing to insert.
        if (!saved.isEmpty()) {
            SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        }
    }
}
