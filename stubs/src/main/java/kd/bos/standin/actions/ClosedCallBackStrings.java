// Stand-in for the host platform (kd.bos): a child form that returned a string array (as the field
// tree does) closes: {"do": "closedCallBackStrings", "actionId": …, "data": ["a", "b"]}; the host
// hands the array to the plug-in's closedCallBack.
package kd.bos.standin.actions;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class ClosedCallBackStrings implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject action) {
        JSONArray data = action.getJSONArray("data");
        String[] strings = data == null ? null : data.toJavaList(String.class).toArray(new String[0]);
        runner.getPlugin().closedCallBack(new ClosedCallBackEvent(runner.getView(), action.getString("actionId"), strings));
    }
}
