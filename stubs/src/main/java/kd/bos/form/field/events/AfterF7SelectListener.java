// Stand-in for the host platform (kd.bos): hears that the user picked in a selection list (F7).
package kd.bos.form.field.events;

import java.util.EventListener;

public interface AfterF7SelectListener extends EventListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
