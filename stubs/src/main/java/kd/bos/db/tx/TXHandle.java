// Stand-in for the host platform (kd.bos): an open transaction. Closing it commits, unless it was
// marked for rollback: then the store's rows written since it began are put back.
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Recorder;
import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {
    private final String name;
    private final Store store;
    private final Map<String, List<DynamicObject>> before;
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
        this.store = Store.get();
        this.before = store.snapshot();
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (rollback) {
            store.restore(before);
            Recorder.add("transaction rolled back" + (name == null ? "" : ": " + name));
        }
    }
}
