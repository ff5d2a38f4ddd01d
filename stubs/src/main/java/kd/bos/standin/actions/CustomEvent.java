// Stand-in for the host platform (kd.bos): the browser raises a custom event on the page, as a
// shortcut key does: {"do": "customEvent", "key": …, "eventName": …, "eventArgs": …}.
package kd.bos.standin.actions;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class CustomEvent implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject action) {
        runner.getPlugin().customEvent(new CustomEventArgs(runner.getView(), action.getString("key"),
            action.getString("eventName"), action.getString("eventArgs")));
    }
}
