// Stand-in for the host platform (kd.bos): a tree control; it keeps its client state.
package kd.bos.form.control;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

    public TreeState getTreeState() {
        return treeState;
    }

    public void focusNode(String nodeId) {
        treeState.setFocusNodeId(nodeId);
        record("focusNode(" + nodeId + ")");
    }

    public void addTreeNodeClickListener(kd.bos.form.control.events.TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    /** Clicks a node as the user would: it gets the focus and the click listeners are told. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.setFocusNodeId(nodeId);
        kd.bos.entity.tree.TreeNode known = findNode(nodeId);
        java.util.Map<String, Object> state = new java.util.LinkedHashMap<>();
        state.put("id", nodeId);
        state.put("parentid", parentId);
        state.put("text", known == null ? null : known.getText());
        state.put("isParent", known != null && known.getChildren() != null && !known.getChildren().isEmpty());
        treeState.setFocusNode(state);
        record("treeNodeClick(" + nodeId + ")");
        kd.bos.form.control.events.TreeNodeEvent e = new kd.bos.form.control.events.TreeNodeEvent(this, parentId, nodeId);
        for (Object l : new java.util.ArrayList<>(listeners)) {
            if (l instanceof kd.bos.form.control.events.TreeNodeClickListener) {
                ((kd.bos.form.control.events.TreeNodeClickListener) l).treeNodeClick(e);
            }
        }
    }

    private final java.util.List<kd.bos.entity.tree.TreeNode> nodes = new java.util.ArrayList<>();

    /** Focuses the node with the node's id; the client knows its text from the tree. */
    public void focusNode(kd.bos.entity.tree.TreeNode node) {
        String id = node == null ? null : node.getId();
        kd.bos.entity.tree.TreeNode known = findNode(id);
        java.util.Map<String, Object> state = new java.util.LinkedHashMap<>();
        state.put("id", id);
        state.put("parentid", known == null ? node == null ? null : node.getParentid() : known.getParentid());
        state.put("text", known == null ? node == null ? null : node.getText() : known.getText());
        treeState.setFocusNodeId(id);
        treeState.setFocusNode(state);
        record("focusNode(" + id + ")");
    }

    private kd.bos.entity.tree.TreeNode findNode(String id) {
        for (kd.bos.entity.tree.TreeNode n : nodes) {
            kd.bos.entity.tree.TreeNode found = n.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void deleteAllNodes() {
        nodes.clear();
        record("deleteAllNodes");
    }

    public void addNode(kd.bos.entity.tree.TreeNode node) {
        nodes.add(node);
        record("addNode: " + node);
    }

    /**
     * Unlike the host's tree control, which sends the changed node to the browser, this stub only
     * records the call and leaves the nodes it holds as they were, so findNode and later clicks
     * still see the old text.
     */
    public void updateNode(kd.bos.entity.tree.TreeNode node) {
        record("updateNode: " + node);
    }

    /**
     * The host expands the node in the browser; here only the call is recorded, and nothing in the
     * held nodes changes.
     */
    public void expand(String nodeId) {
        record("expand(" + nodeId + ")");
    }

    public void setRootVisible(boolean visible) {
        record("setRootVisible(" + visible + ")");
    }

    public void deleteNode(String nodeId) {
        for (kd.bos.entity.tree.TreeNode n : nodes) {
            removeChild(n, nodeId);
        }
        nodes.removeIf(n -> nodeId != null && nodeId.equals(n.getId()));
        record("deleteNode(" + nodeId + ")");
    }

    private static void removeChild(kd.bos.entity.tree.TreeNode parent, String nodeId) {
        if (parent.getChildren() != null) {
            parent.getChildren().removeIf(c -> nodeId != null && nodeId.equals(c.getId()));
            for (kd.bos.entity.tree.TreeNode c : parent.getChildren()) {
                removeChild(c, nodeId);
            }
        }
    }

    private final java.util.List<kd.bos.form.control.events.TreeNodeQueryListener> queryListeners = new java.util.ArrayList<>();

    public void addTreeNodeQueryListener(kd.bos.form.control.events.TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addNodes(java.util.List<kd.bos.entity.tree.TreeNode> children) {
        if (children == null) {
            return;
        }
        for (kd.bos.entity.tree.TreeNode child : children) {
            kd.bos.entity.tree.TreeNode parent = findNode(child.getParentid());
            if (parent != null) {
                parent.addChild(child);
            } else {
                nodes.add(child);
            }
        }
        record("addNodes: " + children);
    }

    /** The user expands a node: the query listeners are asked for its children. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        kd.bos.form.control.events.TreeNodeEvent e = new kd.bos.form.control.events.TreeNodeEvent(this, parentId, nodeId);
        for (kd.bos.form.control.events.TreeNodeQueryListener l : new java.util.ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(e);
        }
    }

    /** The tree's client state as the host names it within the tree: the focused node is the selected one. */
    public static class TreeState extends kd.bos.form.control.TreeState {
        public java.util.List<String> getSelectedNodeId() {
            return getFocusNodeId() == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(java.util.Collections.singletonList(getFocusNodeId()));
        }
    }
}
