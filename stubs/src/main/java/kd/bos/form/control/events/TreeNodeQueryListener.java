// Stand-in for the host platform (kd.bos): asked for the children of a tree node the user expands.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface TreeNodeQueryListener extends EventListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}
