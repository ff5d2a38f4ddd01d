package kd.fi.ai.formplugin.dao;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

/**
 * Reads what the design of a form defines.
 */
public class FormDesignDao {
    /** The form's operations, by key to the operation's name, in the order of the design. */
    public static Map<String, String> getFormOperMap(String formNumber) {
        Map<String, String> ops = new LinkedHashMap<>();
        List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(formNumber);
        for (Map<String, Object> op : operations) {
            Object key = op.get("key");
            if (key != null) {
                ops.put(key.toString(), op.get("name") == null ? key.toString() : op.get("name").toString());
            }
        }
        return ops;
    }
}
