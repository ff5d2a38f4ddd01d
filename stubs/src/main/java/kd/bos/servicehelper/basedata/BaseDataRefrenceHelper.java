// Stand-in for the host platform (kd.bos): whether base data is referenced: a stored row of any
// entity the scenario defines holds it in a base data field (of the header or of an entry).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.DynamicObjectUtil;
import kd.bos.standin.Store;

/**
 * The answer comes from scanning every stored row of every entity and comparing ids as longs, so a
 * reference held as a row or as a bare id both match.
 */
public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entity, Object pk) {
        Store store = Store.get();
        for (String other : store.entityNames()) {
            for (DynamicObject row : store.rows(other)) {
                if (holds(row, entity, pk)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean holds(DynamicObject row, String entity, Object pk) {
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            Object v = row.values().get(dp.getName());
            if (entity.equals(dp.getRefEntity())) {
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject ref : (DynamicObjectCollection) v) {
                        if (same(ref, pk)) {
                            return true;
                        }
                    }
                } else if (v != null && same(v, pk)) {
                    return true;
                }
            } else if (dp.getItemType() != null && v instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    if (holds(entryRow, entity, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean same(Object ref, Object pk) {
        Object id = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        return DynamicObjectUtil.toLong(id) == DynamicObjectUtil.toLong(pk);
    }
}
