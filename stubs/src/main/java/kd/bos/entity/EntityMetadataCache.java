// Stand-in for the host platform (kd.bos): the entity metadata, which this host takes from the scenario.
package kd.bos.entity;

import kd.bos.standin.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return (MainEntityType) Store.get().typeOf(entity);
    }

    /** The entity's operations, each {"key": …, "type": …}: the scenario metadata's "operations". */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String entity) {
        java.util.List<java.util.Map<String, Object>> out = new java.util.ArrayList<>();
        com.alibaba.fastjson.JSONObject meta = Store.get().getMetadata(entity);
        com.alibaba.fastjson.JSONArray ops = meta == null ? null : meta.getJSONArray("operations");
        for (int i = 0; ops != null && i < ops.size(); i++) {
            out.add(new java.util.LinkedHashMap<>(ops.getJSONObject(i)));
        }
        return out;
    }

    public static EntityMetadataProvider getProvider() {
        return new EntityMetadataProvider();
    }

    public static kd.bos.entity.operate.Operations getDataEntityOperations(String entity) {
        return new kd.bos.entity.operate.Operations(getDataEntityOperate(entity));
    }

    /** The entity's operation with the key, as its metadata's "operations" give it; null when it has none. */
    public static java.util.Map<String, Object> getDataEntityOperate(String entity, String key) {
        for (java.util.Map<String, Object> op : getDataEntityOperate(entity)) {
            if (key != null && key.equals(op.get("key"))) {
                return op;
            }
        }
        return null;
    }
}
