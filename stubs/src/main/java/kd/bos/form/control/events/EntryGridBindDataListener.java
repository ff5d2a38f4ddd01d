// Stand-in for the host platform (kd.bos): listens to an entry grid binding its rows.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface EntryGridBindDataListener extends EventListener {
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
