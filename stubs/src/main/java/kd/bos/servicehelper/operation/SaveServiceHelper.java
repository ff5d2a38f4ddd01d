// Stand-in for the host platform (kd.bos): writes rows to the host's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        Object[] out = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            out[i] = Store.get().save(rows[i].getDataEntityType().getName(), rows[i]).getPkValue();
        }
        return out;
    }

    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, Object[] rows) {
        Object[] out = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            out[i] = Store.get().save(type.getName(), (DynamicObject) rows[i]).getPkValue();
        }
        return out;
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }

    public static void update(DynamicObject row) {
        save(new DynamicObject[]{row});
    }
}
