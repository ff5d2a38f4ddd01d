// Stand-in for the host platform (kd.bos): the list creates its columns:
// {"do": "createListColumns", "columns": [field, ...]}. The runner prints the columns the plug-in
// made hyperlinks.
package kd.bos.standin.actions;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class CreateListColumns implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(runner.getView());
        for (Object field : a.getJSONArray("columns")) {
            args.getListColumns().add(new ListColumn(field.toString()));
        }
        ((AbstractListPlugin) runner.getPlugin()).beforeCreateListColumns(args);
        List<String> links = new ArrayList<>();
        for (IListColumn c : args.getListColumns()) {
            if (c.isHyperlink()) {
                links.add(c.getListFieldKey());
            }
        }
        runner.print("hyperlink columns: " + links);
    }
}
