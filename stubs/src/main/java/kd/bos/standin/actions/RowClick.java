// Stand-in for the host platform (kd.bos): the user clicks (selects) rows of an entry grid:
// {"do": "rowClick", "key": grid, "rows": [..]}. The grid keeps the selection; its row click
// listeners hear the click on the last row.
package kd.bos.standin.actions;

import java.util.ArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class RowClick implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        String key = a.getString("key");
        Control control = runner.getView().getControl(key);
        JSONArray list = a.getJSONArray("rows");
        int[] rows = new int[list == null ? 0 : list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getIntValue(i);
        }
        int row = rows.length == 0 ? -1 : rows[rows.length - 1];
        if (control instanceof AbstractGrid) {
            ((AbstractGrid) control).getEntryState().setSelectedRows(rows);
            ((AbstractGrid) control).getEntryState().setFocusRow(row);
        }
        if (row >= 0) {
            runner.getModel().setEntryCurrentRowIndex(key, row);
        }
        for (Object l : new ArrayList<>(control.getListeners())) {
            if (l instanceof RowClickEventListener) {
                ((RowClickEventListener) l).entryRowClick(new RowClickEvent(control, row));
            }
        }
    }
}
