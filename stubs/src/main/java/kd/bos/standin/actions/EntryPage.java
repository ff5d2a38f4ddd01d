// Stand-in for the host platform (kd.bos): the user pages a paged entry grid:
// {"do": "entryPage", "key": grid, "page": n, "rows": page size} moves to page n;
// {"do": "entryPage", "key": grid, "rows": page size} without a page changes the page size.
package kd.bos.standin.actions;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.EntryGrid;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class EntryPage implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        EntryGrid grid = runner.getView().getControl(a.getString("key"));
        int rows = a.containsKey("rows") ? a.getIntValue("rows") : grid.getPageRow();
        if (a.containsKey("page")) {
            runner.print("page fetched by the grid: " + grid.showPage(a.getIntValue("page"), rows));
        } else {
            grid.setPageRows(rows);
        }
    }
}
