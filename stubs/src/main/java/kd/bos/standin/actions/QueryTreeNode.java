// Stand-in for the host platform (kd.bos): the user expands a node of a tree control:
// {"do": "queryTreeNode", "key": "treeview", "node": id, "parent": parent id}. The tree's query
// listeners are asked for the node's children.
package kd.bos.standin.actions;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.TreeView;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class QueryTreeNode implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        String key = a.getString("key") == null ? "treeview" : a.getString("key");
        TreeView tree = runner.getView().getControl(key);
        tree.queryTreeNodeChildren(a.getString("parent"), a.getString("node"));
    }
}
