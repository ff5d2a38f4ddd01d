// Stand-in for the host platform (kd.bos): a tab control; selecting a tab tells its listeners.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** Shows the tab, as the plug-in asks; the client then reports it selected. */
    public void activeTab(String tabKey) {
        record("activeTab(" + tabKey + ")");
    }

    /** Removes tab pages (or other controls) from the tab. */
    public void deleteControls(String... keys) {
        record("deleteControls(" + String.join(",", keys) + ")");
    }

    /** The user selects the tab. */
    public void select(String tabKey) {
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (Object l : new java.util.ArrayList<>(listeners)) {
            if (l instanceof TabSelectListener) {
                ((TabSelectListener) l).tabSelected(e);
            }
        }
    }
}
