// Stand-in for the host platform (kd.bos): the edit control of a combo field; the page keeps the items the plug-in sets.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        record("setComboItems(" + comboItems + ")");
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** Selects the item on the client. */
    public void selectedStore(ComboItem item) {
        record("selectedStore(" + (item == null ? null : item.getValue()) + ")");
    }
}
