// Stand-in for the host platform (kd.bos): the user picks rows in the list that the plug-in last
// showed and presses OK: {"do": "pickRows", "rows": [ids]}. The host hands the picked rows, with
// their number and name from the list's entity, to the plug-in's closedCallBack under the shown
// form's close call back action id; with no rows it returns an empty selection.
package kd.bos.standin.actions;

import java.util.Arrays;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;
import kd.bos.standin.Store;

public class PickRows implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        FormShowParameter shown = runner.getView().getLastShown();
        if (!(shown instanceof ListShowParameter) || shown.getCloseCallBack() == null) {
            throw new IllegalStateException("no list with a close call back was shown");
        }
        ListShowParameter list = (ListShowParameter) shown;
        if (list.getSelectedRows() != null) {
            runner.print("preselected: " + Arrays.toString(list.getSelectedRows()));
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        JSONArray pks = a.getJSONArray("rows");
        for (int i = 0; pks != null && i < pks.size(); i++) {
            DynamicObject stored = Store.get().find(list.getBillFormId(), pks.get(i));
            ListSelectedRow row = new ListSelectedRow(stored != null ? stored.getPkValue() : pks.getLong(i));
            if (stored != null) {
                row.setNumber(stored.getString("number"));
                row.setName(stored.getString("name"));
            }
            rows.add(row);
        }
        runner.getPlugin().closedCallBack(new ClosedCallBackEvent(runner.getView(), shown.getCloseCallBack().getActionId(), rows));
    }
}
