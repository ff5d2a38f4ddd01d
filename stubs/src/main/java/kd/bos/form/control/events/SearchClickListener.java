// Stand-in for the host platform (kd.bos): hears a search of a filter panel.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface SearchClickListener extends EventListener {
    void search(SearchClickEvent evt);
}
