// Stand-in for the host platform (kd.bos): loads whole rows of the host's store, as copies.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * Every load here reads the in-memory Store and hands back copies, so changing a returned row
 * changes nothing stored until it is saved. The fields argument is ignored throughout, and rows
 * come back with all their fields, unlike the platform, whose loads fetch only the named fields.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject row = new DynamicObject(Store.get().typeOf(entity));
        row.set("id", 0L);
        return row;
    }

    /** The stored row; null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject row = Store.get().find(entity, pk);
        return row == null ? null : Store.copy(row);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return existing(loadSingle(pk, entity), entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return existing(loadSingle(pk, type.getName()), type.getName(), pk);
    }

    /** These loads throw on a missing row. */
    private static DynamicObject existing(DynamicObject row, String entity, Object pk) {
        if (row == null) {
            throw new kd.bos.exception.KDBizException("数据不存在: " + entity + " " + pk);
        }
        return row;
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** Clears the cached rows of the entity; the "FromCache" loads read the store itself, so nothing is held. */
    public static void removeCache(DynamicObjectType type) {
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        DynamicObject row = Store.get().find(entity, pk);
        return row == null ? null : Store.copy(row);
    }

    /** The first stored row that passes the filters; null when none does. */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        DynamicObject[] rows = load(entity, null, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingleFromCache(pk, entity);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        // The filters are tested on each stored row in memory by QFilter.select, and orderBy is
        // then applied to the copies by an in-memory sort rather than by a database query.
        for (DynamicObject row : QFilter.select(entity, filters)) {
            out.add(Store.copy(row));
        }
        QueryServiceHelper.sort(out, orderBy);
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get().find(type.getName(), pk);
            if (row != null) {
                out.add(Store.copy(row));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, null, filters)) {
            out.put(row.getPkValue(), row);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject row : load(pks, Store.get().typeOf(entity))) {
            out.put(row.getPkValue(), row);
        }
        return out;
    }

    /** Replaces each referenced row of the rows (and of their entry rows) by the stored row. */
    public static void loadRefence(DynamicObject[] rows, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        for (DynamicObject row : rows) {
            for (java.util.Map.Entry<String, Object> e : new java.util.ArrayList<>(row.values().entrySet())) {
                kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = row.getDataEntityType().getProperty(e.getKey());
                Object v = e.getValue();
                if (v instanceof DynamicObject && p != null && p.getRefEntity() != null) {
                    DynamicObject stored = Store.get().find(p.getRefEntity(), ((DynamicObject) v).getPkValue());
                    if (stored != null) {
                        row.set(e.getKey(), Store.copy(stored));
                    }
                } else if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection && p != null && p.getItemType() != null) {
                    loadRefence(((kd.bos.dataentity.entity.DynamicObjectCollection) v).toArray(new DynamicObject[0]), p.getItemType());
                }
            }
        }
    }

    /** The first stored row that passes the filters, with all its fields; null when none does. */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }
}
