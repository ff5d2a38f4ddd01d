// Stand-in for the host platform (kd.bos): the user opens the F7 of a field in a list's filter panel:
// {"do": "filterF7", "key": filter panel, "field": field, "entity": the F7's entity}. The panel's
// listeners add filters; the runner prints them and the rows of the entity that pass them.
package kd.bos.standin.actions;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class FilterF7 implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        Control panel = runner.getView().getControl(a.getString("key"));
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(panel, a.getString("field"));
        for (Object l : new ArrayList<>(panel.getListeners())) {
            if (l instanceof BeforeFilterF7SelectListener) {
                ((BeforeFilterF7SelectListener) l).beforeF7Select(e);
            }
        }
        runner.print("filter f7 " + a.getString("field") + " filters: " + e.getQfilters());
        if (a.getString("entity") != null) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject r : QFilter.select(a.getString("entity"), e.getQfilters().toArray(new QFilter[0]))) {
                pks.add(r.getPkValue());
            }
            runner.print("filter f7 rows: " + pks);
        }
    }
}
