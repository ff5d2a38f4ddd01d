// Stand-in for the host platform (kd.bos): the object-relational access of the host, on its store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** The selected fields of the first rows, up to top, that pass the filters, in that order. */
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return QueryServiceHelper.query(entity, fields, filters, orderBy, top);
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entity, fields, filters, orderBy);
    }

    /** A new row of the entity, not stored yet. */
    public kd.bos.dataentity.entity.DynamicObject newDynamicObject(String entity) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /** A new row of the type, not stored yet. */
    public kd.bos.dataentity.entity.DynamicObject newDynamicObject(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return new kd.bos.dataentity.entity.DynamicObject(type);
    }
}
