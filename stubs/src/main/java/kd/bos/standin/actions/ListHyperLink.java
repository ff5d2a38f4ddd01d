// Stand-in for the host platform (kd.bos): the user clicks a hyperlink cell of a list row:
// {"do": "listHyperLink", "field": …, "pk": row id}. The row gets the focus; the list grid
// ("billlistap", a BillList) raises billListHyperLinkClick with the clicked row, and the runner
// prints whether the plug-in cancelled the host's own link.
package kd.bos.standin.actions;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;
import kd.bos.standin.Store;

public class ListHyperLink implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        Object pk = a.get("pk");
        DynamicObject stored = Store.get().find(runner.getEntity(), pk);
        ListSelectedRow row = new ListSelectedRow(stored != null ? stored.getPkValue() : pk);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        runner.getView().setSelectedRows(rows);
        Control grid = runner.getView().getControl("billlistap");
        if (!(grid instanceof BillList)) {
            BillList list = new BillList();
            runner.getView().putControl("billlistap", list);
            grid = list;
        }
        BillListHyperLinkClickEvent link = new BillListHyperLinkClickEvent(grid, a.getString("field"), 0, row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(runner.getView(), link);
        ((AbstractListPlugin) runner.getPlugin()).billListHyperLinkClick(args);
        runner.print("hyperlink cancelled: " + args.isCancel());
    }
}
