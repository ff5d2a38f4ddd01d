// Stand-in for the host platform (kd.bos): listens for a filter panel's F7 about to open.
package kd.bos.form.field.events;

import java.util.EventListener;

public interface BeforeFilterF7SelectListener extends EventListener {
    void beforeF7Select(BeforeFilterF7SelectEvent e);
}
