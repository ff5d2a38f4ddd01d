// Stand-in for the host platform (kd.bos): hears a selected-items list emptied.
package kd.bos.list.events;

import java.util.EventListener;

public interface F7SelectedListRemoveAllListener extends EventListener {
    void f7SelectedListRemoveAll(F7SelectedListRemoveAllEvent evt);
}
