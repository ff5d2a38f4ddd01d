/*
 * Wraps the ordered list of VchTplAgrs alternatives for one dimension's fixed data.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 核算维度的固定资料设置：按条件取不同的资料
 */
public class VchTplAgrss {
    /**
     * Starts as an empty ArrayList, so items can be appended at once. setItems keeps the caller's
     * list rather than a copy.
     */
    private List<VchTplAgrs> items = new ArrayList<>();

    public List<VchTplAgrs> getItems() {
        return items;
    }

    public void setItems(List<VchTplAgrs> items) {
        this.items = items;
    }
}
