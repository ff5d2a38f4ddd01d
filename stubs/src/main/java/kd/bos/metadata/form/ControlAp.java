// Stand-in for the host platform (kd.bos): a control of a form's design metadata.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class ControlAp<T> {
    private String key;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public ControlAp() {
    }

    public ControlAp(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The controls it holds. */
    public List<ControlAp<?>> getItems() {
        return items;
    }
}
