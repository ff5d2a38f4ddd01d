// Stand-in for the host platform (kd.bos): a selection list (F7) opened by the plug-in closes with
// rows picked: {"do": "closedCallBackRows", "actionId": …, "entity": listed entity, "rows": [ids]}.
// As the host does, each picked row carries its id (a long) and the stored row's number and name.
package kd.bos.standin.actions;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.standin.DynamicObjectUtil;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;
import kd.bos.standin.Store;

public class ClosedCallBackRows implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : a.getJSONArray("rows")) {
            Object pk = id instanceof Number ? (Object) DynamicObjectUtil.toLong(id) : id;
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject stored = Store.get().find(a.getString("entity"), pk);
            if (stored != null) {
                row.setNumber(stored.getString("number"));
                row.setName(stored.getString("name"));
            }
            rows.add(row);
        }
        runner.getPlugin().closedCallBack(new ClosedCallBackEvent(runner.getView(), a.getString("actionId"), rows));
    }
}
