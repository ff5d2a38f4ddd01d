package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * The entry order options a voucher template keeps: the first order (1: debit and credit as they come, 4: debit before credit) and the second order
 * (2: the source bills' order, 3: the template's order). The legacy entry orders are: first debit
 * 4 and 2, template order 1 and 3, original order 1 and 2.
 */
public abstract class VchTplEntryOrderOption {
    private boolean firstOrder1;
    private boolean firstOrder4;
    private boolean secondOrder2;
    private boolean secondOrder3;

    public boolean isFirstOrder1() {
        return firstOrder1;
    }

    public void setFirstOrder1(boolean firstOrder1) {
        this.firstOrder1 = firstOrder1;
    }

    public boolean isFirstOrder4() {
        return firstOrder4;
    }

    public void setFirstOrder4(boolean firstOrder4) {
        this.firstOrder4 = firstOrder4;
    }

    public boolean isSecondOrder2() {
        return secondOrder2;
    }

    public void setSecondOrder2(boolean secondOrder2) {
        this.secondOrder2 = secondOrder2;
    }

    public boolean isSecondOrder3() {
        return secondOrder3;
    }

    public void setSecondOrder3(boolean secondOrder3) {
        this.secondOrder3 = secondOrder3;
    }

    /** The chosen orders, first then second, as the template form shows them. */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<>(2);
        if (firstOrder1) {
            parts.add("借贷不分先后");
        } else if (firstOrder4) {
            parts.add("先借后贷");
        }
        if (secondOrder2) {
            parts.add("按源单顺序");
        } else if (secondOrder3) {
            parts.add("按模板顺序");
        }
        return String.join("，", parts);
    }
}
