// Stand-in for the host platform (kd.bos): a toolbar whose item clicks plug-ins hear.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }
}
