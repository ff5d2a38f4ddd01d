// Stand-in for the host platform (kd.bos): hears an item taken out of a selected-items list.
package kd.bos.list.events;

import java.util.EventListener;

public interface F7SelectedListRemoveListener extends EventListener {
    void f7SelectedListRemove(F7SelectedListRemoveEvent evt);
}
