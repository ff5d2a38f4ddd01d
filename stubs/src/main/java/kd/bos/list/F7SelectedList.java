// Stand-in for the host platform (kd.bos): the list of selected items beside a selection grid; the
// user may take items out of it one by one or all at once.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveAllListener;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private List<ValueTextItem> items = new ArrayList<>();

    public void addItems(List<ValueTextItem> items) {
        this.items = new ArrayList<>(items);
        record("addItems(" + items + ")");
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        listeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveAllListener listener) {
        listeners.add(listener);
    }
}
