// Stand-in for the host platform (kd.bos): hears enter in a search box.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface SearchEnterListener extends EventListener {
    void search(SearchEnterEvent e);
}
