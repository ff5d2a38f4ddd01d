// Stand-in for the host platform (kd.bos): the user clicks a node of a tree control:
// {"do": "treeNodeClick", "key": "treeview", "node": id, "parent": parent id}. The tree's click
// listeners are told (a tree list plug-in is one); on a list page the list then queries its rows
// again with the plug-in's filters and the tree's filter, and the runner prints them.
package kd.bos.standin.actions;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class TreeNodeClick implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        String key = a.getString("key") == null ? "treeview" : a.getString("key");
        TreeView tree = runner.getView().getControl(key);
        tree.treeNodeClick(a.getString("parent"), a.getString("node"));
        if (runner.getPlugin() instanceof AbstractListPlugin) {
            List<QFilter> filters = LoadListData.filters(runner);
            if (runner.getPlugin() instanceof AbstractTreeListPlugin) {
                filters.addAll(((AbstractTreeListPlugin) runner.getPlugin()).getTreeModel().getTreeFilter());
            }
            runner.print("list filters: " + filters);
            List<Object> pks = new ArrayList<>();
            for (DynamicObject row : QFilter.select(runner.getEntity(), filters.toArray(new QFilter[0]))) {
                pks.add(row.getPkValue());
            }
            runner.getView().setListRows(pks);
            runner.print("list rows: " + pks);
        }
    }
}
