// Stand-in for the host platform (kd.bos): an entry grid binds its rows to the browser:
// {"do": "bindEntryGrid", "entry": …}. The grid's bind-data listeners see the rows, then the
// runner prints the values per row that go to the browser.
package kd.bos.standin.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.BindingContext;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class BindEntryGrid implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        String entry = a.getString("entry");
        EntryGrid grid = runner.getView().getControl(entry);
        List<RowDataEntity> rows = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        int i = 0;
        for (DynamicObject row : runner.getModel().getEntryEntity(entry)) {
            rows.add(new RowDataEntity(i, row));
            values.add(grid.getRowBindValue(new BindingContext(row.getDataEntityType(), row, i)));
            i++;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("rows", values);
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(grid, rows, data);
        for (EntryGridBindDataListener l : new ArrayList<>(grid.getDataBindListeners())) {
            l.entryGridBindData(e);
        }
        for (Object row : (List<?>) data.get("rows")) {
            runner.print("grid row: " + row);
        }
    }
}
