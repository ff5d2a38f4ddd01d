// Stand-in for the host platform (kd.bos): the client state of a tree control: its focused node.
package kd.bos.form.control;

public class TreeState {
    private String focusNodeId;

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void setFocusNodeId(String focusNodeId) {
        this.focusNodeId = focusNodeId;
    }

    private java.util.Map<String, Object> focusNode;

    /** The focused node as the client holds it: id, parentid, text. */
    public java.util.Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public void setFocusNode(java.util.Map<String, Object> focusNode) {
        this.focusNode = focusNode;
    }
}
