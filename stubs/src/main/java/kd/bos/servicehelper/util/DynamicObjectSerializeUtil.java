// Stand-in for the host platform (kd.bos): data entities to JSON text and back, to pass them
// between pages. Referenced rows are written whole, entries as arrays of rows.
package kd.bos.servicehelper.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

public class DynamicObjectSerializeUtil {
    /**
     * The type argument is ignored here, and every value a row holds is written whatever type is
     * passed, unlike the platform's helper, which writes the rows by the type it is given.
     */
    public static String serialize(Object[] entities, DynamicObjectType type) {
        JSONArray out = new JSONArray();
        for (Object e : entities) {
            out.add(toJson((DynamicObject) e));
        }
        return out.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray in = JSON.parseArray(text);
        Object[] out = new Object[in.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = Store.get().fromJson(type, in.getJSONObject(i));
        }
        return out;
    }

    private static JSONObject toJson(DynamicObject row) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(toJson(r));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = toJson((DynamicObject) v);
            }
            json.put(e.getKey(), v);
        }
        return json;
    }
}
