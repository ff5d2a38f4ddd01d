// Stand-in for the host platform (kd.bos): hears toolbar item clicks.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface ItemClickListener extends EventListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
