// Stand-in for the host platform (kd.bos): hears that a tab was selected.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface TabSelectListener extends EventListener {
    void tabSelected(TabSelectEvent evt);
}
