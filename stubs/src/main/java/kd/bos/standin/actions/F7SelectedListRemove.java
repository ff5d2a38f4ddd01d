// Stand-in for the host platform (kd.bos): the user takes an item out of a selected-items list, or
// all of them: {"do": "f7SelectedListRemove", "key": list, "value": item value, "all": true}.
package kd.bos.standin.actions;

import java.util.ArrayList;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveAllEvent;
import kd.bos.list.events.F7SelectedListRemoveAllListener;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class F7SelectedListRemove implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        Control control = runner.getView().getControl(a.getString("key"));
        boolean all = a.getBooleanValue("all");
        for (Object l : new ArrayList<>(control.getListeners())) {
            if (all && l instanceof F7SelectedListRemoveAllListener) {
                ((F7SelectedListRemoveAllListener) l).f7SelectedListRemoveAll(new F7SelectedListRemoveAllEvent(control));
            } else if (!all && l instanceof F7SelectedListRemoveListener) {
                ((F7SelectedListRemoveListener) l).f7SelectedListRemove(new F7SelectedListRemoveEvent(control, a.get("value")));
            }
        }
    }
}
