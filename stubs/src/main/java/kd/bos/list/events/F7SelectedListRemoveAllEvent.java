// Stand-in for the host platform (kd.bos): the user emptied a selected-items list.
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveAllEvent extends EventObject {
    public F7SelectedListRemoveAllEvent(Object source) {
        super(source);
    }
}
