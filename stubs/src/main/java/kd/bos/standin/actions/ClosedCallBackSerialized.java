// Stand-in for the host platform (kd.bos): a child form that returned a map with serialized
// objects (as the dynamic field forms return their settings in Base64) closes:
// {"do": "closedCallBackSerialized", "actionId": …, "data": {key: text}, "base64": {key: {"class":
// class name, "value": {the object's properties}}}}. Each "base64" object is built from its
// properties and serialized to Base64 as the child page does; the plug-in's closedCallBack gets the map.
package kd.bos.standin.actions;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class ClosedCallBackSerialized implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) throws Exception {
        Map<String, Object> data = new LinkedHashMap<>();
        JSONObject plain = a.getJSONObject("data");
        if (plain != null) {
            data.putAll(plain);
        }
        JSONObject objects = a.getJSONObject("base64");
        if (objects != null) {
            for (String key : objects.keySet()) {
                JSONObject spec = objects.getJSONObject(key);
                Object value = spec.getJSONObject("value").toJavaObject(Class.forName(spec.getString("class")));
                data.put(key, SerializationUtils.serializeToBase64(value));
            }
        }
        runner.getPlugin().closedCallBack(new ClosedCallBackEvent(runner.getView(), a.getString("actionId"), data));
    }
}
