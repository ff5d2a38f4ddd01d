// Stand-in for the host platform (kd.bos): a child form that returned its result as JSON text
// closes: {"do": "closedCallBackJson", "actionId": …, "data": {…}, "text": ["dataStr"]}. The
// properties named in "text" (default "dataStr") are JSON text of their own, as the settings
// dialogs return them; the plug-in's closedCallBack gets the whole object as JSON text.
package kd.bos.standin.actions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class ClosedCallBackJson implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) throws Exception {
        JSONObject data = a.getJSONObject("data");
        JSONArray text = a.getJSONArray("text") == null ? JSONArray.parseArray("[\"dataStr\"]") : a.getJSONArray("text");
        for (Object key : text) {
            Object v = data.get(key.toString());
            if (v instanceof JSONObject || v instanceof JSONArray) {
                data.put(key.toString(), JSON.toJSONString(v));
            }
        }
        runner.getPlugin().closedCallBack(new ClosedCallBackEvent(runner.getView(), a.getString("actionId"), data.toJSONString()));
    }
}
