package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts of a conditional account setting, in order.
 */
public class VchTplAccounts {
    private List<VchTplAccount> items = new ArrayList<>();

    public List<VchTplAccount> getItems() {
        return items;
    }

    public void setItems(List<VchTplAccount> items) {
        this.items = items;
    }
}
