// Stand-in for the host platform (kd.bos): an entity's operations, as its metadata lists them.
package kd.bos.entity.operate;

import java.util.List;
import java.util.Map;

public class Operations {
    private final List<Map<String, Object>> operations;

    public Operations(List<Map<String, Object>> operations) {
        this.operations = operations;
    }

    /** The key of the entity's audit operation, or null. */
    public String getAudit() {
        for (Map<String, Object> op : operations) {
            if ("audit".equals(op.get("type"))) {
                return (String) op.get("key");
            }
        }
        return null;
    }
}
