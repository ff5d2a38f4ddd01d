// Stand-in for the host platform (kd.bos): reads business data of the host's store.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    /** The rows that pass the filters, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, filters);
    }

    /** The stored row; the host fails when there is none. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }
}
