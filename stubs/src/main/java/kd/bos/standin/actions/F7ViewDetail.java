// Stand-in for the host platform (kd.bos): the user opens the detail of a base data field's value:
// {"do": "f7ViewDetail", "key": field}. The field's listeners may cancel the host's own detail
// view; otherwise the host shows the referenced row read-only.
package kd.bos.standin.actions;

import java.util.ArrayList;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class F7ViewDetail implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        String key = a.getString("key");
        BasedataEdit edit = runner.getView().getControl(key);
        Object value = runner.getModel().getValue(key);
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(edit, pk);
        for (Consumer<BeforeF7ViewDetailEvent> l : new ArrayList<>(edit.getViewDetailListeners())) {
            l.accept(e);
        }
        runner.print(e.isCancel() ? "view detail cancelled" : "view detail: " + key + " " + pk);
    }
}
