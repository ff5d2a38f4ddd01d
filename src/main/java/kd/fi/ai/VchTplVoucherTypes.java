/*
 * Holds the ordered voucher types of a template; the list starts empty, and setItems stores the
 * caller's list reference, null included.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 凭证模板的凭证字设置：按条件取不同的凭证类型
 */
public class VchTplVoucherTypes {
    private List<VchTplVoucherType> items = new ArrayList<>();

    public List<VchTplVoucherType> getItems() {
        return items;
    }

    public void setItems(List<VchTplVoucherType> items) {
        this.items = items;
    }
}
