// Stand-in for the host platform (kd.bos): the client calls back after the delay that the plug-in
// asked for with addClientCallBack: {"do": "clientCallBack", "name": …}.
package kd.bos.standin.actions;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class ClientCallBack implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject action) {
        runner.getPlugin().clientCallBack(new ClientCallBackEvent(runner.getView(), action.getString("name")));
    }
}
