// Stand-in for the host platform (kd.bos): a search box; pressing enter tells its listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** The user types the text and presses enter. */
    public void enter(String text) {
        SearchEnterEvent e = new SearchEnterEvent(this, text);
        for (Object l : new java.util.ArrayList<>(listeners)) {
            if (l instanceof SearchEnterListener) {
                ((SearchEnterListener) l).search(e);
            }
        }
    }
}
