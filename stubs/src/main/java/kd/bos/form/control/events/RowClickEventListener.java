// Stand-in for the host platform (kd.bos): listens to clicks on the rows of an entry grid.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface RowClickEventListener extends EventListener {
    default void entryRowClick(RowClickEvent evt) {
    }

    default void entryRowDoubleClick(RowClickEvent evt) {
    }
}
