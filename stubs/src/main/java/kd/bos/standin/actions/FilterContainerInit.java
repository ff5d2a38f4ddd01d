// Stand-in for the host platform (kd.bos): the list builds its filter panel:
// {"do": "filterContainerInit", "columns": [field, ...]}. The plug-in sees the common filter
// columns; the runner prints the combo items each column then offers.
package kd.bos.standin.actions;

import com.alibaba.fastjson.JSONObject;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class FilterContainerInit implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        FilterContainerInitEvent e = new kd.bos.form.control.events.FilterContainerInitEvent(runner.getView());
        for (Object field : a.getJSONArray("columns")) {
            e.getCommonFilterColumns().add(new CommonFilterColumn(field.toString()));
        }
        // the panel's own init listeners (a filter container of the page, if the plug-in has one)
        for (kd.bos.form.control.Control c : new java.util.ArrayList<>(runner.getView().getControls().values())) {
            for (Object l : new java.util.ArrayList<>(c.getListeners())) {
                if (l instanceof kd.bos.form.control.events.FilterContainerInitListener) {
                    ((kd.bos.form.control.events.FilterContainerInitListener) l)
                        .filterContainerInit((kd.bos.form.control.events.FilterContainerInitEvent) e);
                }
            }
        }
        ((AbstractListPlugin) runner.getPlugin()).filterContainerInit(new FilterContainerInitArgs(e));
        for (FilterColumn c : e.getCommonFilterColumns()) {
            runner.print("filter column " + c.getFieldName() + ": " + ((CommonFilterColumn) c).getComboItems());
        }
    }
}
