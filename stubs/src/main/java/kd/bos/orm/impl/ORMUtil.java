// Stand-in for the host platform (kd.bos): turns DataSet rows into plain dynamic objects, one
// property per column, named as the column.
package kd.bos.orm.impl;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORMUtil {
    public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> rows, RowMeta rowMeta, String entityName) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String name : rowMeta.getFieldNames()) {
            type.addProperty(name, Object.class);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        while (rows.hasNext()) {
            Row row = rows.next();
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                obj.set(rowMeta.getFieldName(i), row.get(i));
            }
            out.add(obj);
        }
        return out;
    }
}
