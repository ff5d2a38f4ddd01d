// Stand-in for the host platform (kd.bos): hears a base data field's selection list (F7) about to open.
package kd.bos.form.field.events;

import java.util.EventListener;

public interface BeforeF7SelectListener extends EventListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
