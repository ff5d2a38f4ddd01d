// Stand-in for the host platform (kd.bos): what the page keeps in its page cache, as the form left
// it: {"do": "pageCache", "values": {key: text}, "serialized": {key: JSON}}. A serialized value is
// kept Base64 (Java serialization): a JSON object as a HashMap (whole numbers as longs), a JSON
// array as a HashSet (whole numbers as integers). A null value removes the key.
package kd.bos.standin.actions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class PageCache implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        IPageCache cache = runner.getView().getPageCache();
        JSONObject values = a.getJSONObject("values");
        for (String key : values == null ? new HashSet<String>() : values.keySet()) {
            if (values.get(key) == null) {
                cache.remove(key);
            } else {
                cache.put(key, values.getString(key));
            }
        }
        JSONObject serialized = a.getJSONObject("serialized");
        for (String key : serialized == null ? new HashSet<String>() : serialized.keySet()) {
            Object v = serialized.get(key);
            if (v instanceof JSONObject) {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                    Object x = e.getValue();
                    map.put(e.getKey(), x instanceof Integer || x instanceof Long ? (Object) ((Number) x).longValue() : x);
                }
                cache.put(key, SerializationUtils.serializeToBase64(map));
            } else if (v instanceof JSONArray) {
                Set<Object> set = new HashSet<>();
                for (Object x : (JSONArray) v) {
                    set.add(x instanceof Number ? (Object) ((Number) x).intValue() : x);
                }
                cache.put(key, SerializationUtils.serializeToBase64(set));
            } else {
                cache.remove(key);
            }
        }
    }
}
