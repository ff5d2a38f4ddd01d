// Stand-in for the host platform (kd.bos): the list's export: {"do": "exportList"}. The host
// queries the selected rows (or, with none selected, the rows that pass the list's filters) with
// their entries, hands them to the plug-in's afterQueryOfExport and prints the rows it would write.
package kd.bos.standin.actions;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;
import kd.bos.standin.Store;

public class ExportList implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        List<DynamicObject> rows = new ArrayList<>();
        Object[] selected = runner.getView().getSelectedRows().getPrimaryKeyValues();
        if (selected.length > 0) {
            for (Object pk : selected) {
                DynamicObject row = Store.get().find(runner.getEntity(), pk);
                if (row != null) {
                    rows.add(Store.copy(row));
                }
            }
        } else {
            for (DynamicObject row : QFilter.select(runner.getEntity(), LoadListData.filters(runner).toArray(new QFilter[0]))) {
                rows.add(Store.copy(row));
            }
        }
        DynamicObject[] values = rows.toArray(new DynamicObject[0]);
        ((AbstractListPlugin) runner.getPlugin()).afterQueryOfExport(new AfterQueryOfExportEvent(runner.getView(), values));
        for (DynamicObject row : values) {
            runner.print("export row: " + row);
        }
    }
}
