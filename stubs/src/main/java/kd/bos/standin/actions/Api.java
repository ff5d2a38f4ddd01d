// Stand-in for the host platform (kd.bos): another system calls a web API service:
// {"do": "api", "class": …, "params": {…}}. The host parses the request's JSON body into the
// parameter map, calls doCustomService and returns the ApiResult, printed here.
package kd.bos.standin.actions;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.standin.HostRunner;
import kd.bos.standin.Recorder;
import kd.bos.standin.RunnerAction;

public class Api implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject action) throws Exception {
        AbstractBillWebApiPlugin service = (AbstractBillWebApiPlugin) Class.forName(action.getString("class"))
            .getDeclaredConstructor().newInstance();
        JSONObject given = action.getJSONObject("params");
        Map<String, Object> params = JSON.parseObject(given == null ? "{}" : JSON.toJSONString(given));
        ApiResult result = service.doCustomService(params);
        Recorder.add("api result: " + result);
    }
}
