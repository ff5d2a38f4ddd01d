// Stand-in for the host platform (kd.bos): network locks on data, so two users or services do not
// work on the same data at once. Locks live per run of the host runner; the stored rows of the
// entity "bos_datamutex" (entitykey, dataid, operation) are locks that others hold.
package kd.bos.mutex;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class DataMutex implements AutoCloseable {
    public static final String HELD = "bos_datamutex";
    private static final Map<Store, Set<String>> RUNS = new WeakHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static Set<String> locks() {
        synchronized (RUNS) {
            return RUNS.computeIfAbsent(Store.get(), s -> {
                Set<String> held = new HashSet<>();
                for (DynamicObject row : QFilter.select(HELD)) {
                    held.add(key(row.getString("entitykey"), row.getString("dataid"), row.getString("operation")));
                }
                return held;
            });
        }
    }

    private static String key(String entityKey, String dataObjId, String operationKey) {
        return entityKey + "|" + dataObjId + "|" + operationKey;
    }

    /** Takes the lock; false when it is held already. */
    public boolean require(String entityKey, String dataObjId, String operationKey) {
        Set<String> locks = locks();
        synchronized (locks) {
            return locks.add(key(entityKey, dataObjId, operationKey));
        }
    }

    public boolean release(String entityKey, String dataObjId, String operationKey) {
        Set<String> locks = locks();
        synchronized (locks) {
            return locks.remove(key(entityKey, dataObjId, operationKey));
        }
    }

    @Override
    public void close() {
    }
}
