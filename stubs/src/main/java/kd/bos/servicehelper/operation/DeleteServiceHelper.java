// Stand-in for the host platform (kd.bos): deletes rows of the host's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : QFilter.select(entity, filters)) {
            if (Store.get().delete(entity, row.getPkValue())) {
                n++;
            }
        }
        return n;
    }

    public static void delete(kd.bos.dataentity.metadata.IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            Store.get().delete(type.getName(), pk);
        }
    }
}
