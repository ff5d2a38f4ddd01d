// Stand-in for the host platform (kd.bos): the user has picked in a field's selection list (F7).
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
