/*
 * Wraps the ordered list of VchTplDc alternatives that make up an entry's direction setting.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 凭证模板分录的借贷方向设置：按条件取不同方向
 */
public class VchTplDcs {
    /**
     * Starts as an empty ArrayList. setItems keeps the caller's list rather than a copy.
     */
    private List<VchTplDc> items = new ArrayList<>();

    public List<VchTplDc> getItems() {
        return items;
    }

    public void setItems(List<VchTplDc> items) {
        this.items = items;
    }
}
