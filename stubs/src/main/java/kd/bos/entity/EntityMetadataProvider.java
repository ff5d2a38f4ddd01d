// Stand-in for the host platform (kd.bos): the provider behind the entity metadata cache.
package kd.bos.entity;

import java.util.Map;

public class EntityMetadataProvider {
    /** The entity's operation with the key, {"key": …, "type": …}; null when the entity has none such. */
    public Map<String, Object> getDataEntityOperate(String entity, String key) {
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(entity)) {
            if (key.equals(op.get("key"))) {
                return op;
            }
        }
        return null;
    }
}
