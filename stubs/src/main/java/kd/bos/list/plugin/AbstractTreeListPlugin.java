// Stand-in for the host platform (kd.bos): the base of plug-ins of a list with a grouping tree on
// its left; the host calls them as it calls list plug-ins.
package kd.bos.list.plugin;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin
    implements kd.bos.form.control.events.TreeNodeClickListener {
    private kd.bos.mvc.list.TreeListModel treeModel;

    /** The list page; the host's tree list view is the list view itself here. */
    public kd.bos.list.IListView getTreeListView() {
        return (kd.bos.list.IListView) getView();
    }

    public kd.bos.mvc.list.TreeListModel getTreeModel() {
        if (treeModel == null && getView() != null) {
            treeModel = new kd.bos.mvc.list.TreeListModel(getView().getEntityId());
        }
        return treeModel;
    }

    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        kd.bos.form.control.Control tree = getView().getControl("treeview");
        if (tree instanceof kd.bos.form.control.TreeView) {
            ((kd.bos.form.control.TreeView) tree).addTreeNodeClickListener(this);
        }
    }

    /**
     * A node click: the list shows the rows of the node's group (when the list has a group field
     * and the node is a group row; the root shows all rows).
     */
    @Override
    public void treeNodeClick(kd.bos.form.control.events.TreeNodeEvent e) {
        kd.bos.mvc.list.TreeListModel model = getTreeModel();
        model.getTreeFilter().clear();
        if (model.getGroupProp() != null && e.getNodeId() != null
            && kd.bos.standin.Store.get().find(model.getGroupProp().getRefEntity(), e.getNodeId()) != null) {
            model.getTreeFilter().add(new kd.bos.orm.query.QFilter("group", "=", e.getNodeId()));
        }
    }
}
