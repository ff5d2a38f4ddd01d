// Stand-in for the host platform (kd.bos): a tree menu control (a navigation bar); it hands node
// clicks to its listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.TreeMenuClickListener;

public class TreeMenu extends Control {
    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        listeners.add(listener);
    }
}
