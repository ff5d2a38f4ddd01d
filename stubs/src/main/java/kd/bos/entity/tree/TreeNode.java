// Stand-in for the host platform (kd.bos): a node of a tree control, with its children.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String parentid;
    private String text;
    private String longNumber;
    private String color;
    private boolean isOpened;
    private boolean leaf;
    private boolean disabled;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChild(int index, TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(index, child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            addChild(n);
        }
    }

    /** The node with the id in this subtree, looking at most depth levels down (depth < 0: all). */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children == null || depth == 0) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode found = c.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return id + "(" + text + ")" + (children == null || children.isEmpty() ? "" : children.toString());
    }

    /** The node with the id in this subtree. */
    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, -1);
    }
}
