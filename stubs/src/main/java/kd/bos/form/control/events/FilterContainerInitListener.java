// Stand-in for the host platform (kd.bos): listens to a list's filter panel being built.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface FilterContainerInitListener extends EventListener {
    void filterContainerInit(FilterContainerInitEvent e);
}
