// Stand-in for the host platform (kd.bos): listens to clicks on the nodes of a tree control.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface TreeNodeClickListener extends EventListener {
    default void treeNodeClick(TreeNodeEvent e) {
    }

    default void treeNodeDoubleClick(TreeNodeEvent e) {
    }
}
