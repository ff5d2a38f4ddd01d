// Stand-in for the host platform (kd.bos): listens to clicks on the nodes of a tree menu.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface TreeMenuClickListener extends EventListener {
    default void treeMenuClick(TreeNodeEvent e) {
    }

    default void treeMenuDoubleClick(TreeNodeEvent e) {
    }
}
