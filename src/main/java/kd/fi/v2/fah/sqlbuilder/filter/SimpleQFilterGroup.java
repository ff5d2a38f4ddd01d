/*
 * Holds single-column conditions and a flag for how they join: AND by default, since the flag
 * starts false, or OR once it is set.
 */
package kd.fi.v2.fah.sqlbuilder.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Conditions joined with AND, or with OR when useOrJoin is set.
 */
public class SimpleQFilterGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<SimpleQFilter> filters = new ArrayList<>();
    private boolean useOrJoin;

    public void add(SimpleQFilter filter) {
        filters.add(filter);
    }

    public void addAll(Collection<SimpleQFilter> more) {
        filters.addAll(more);
    }

    public List<SimpleQFilter> getFilters() {
        return filters;
    }

    /**
     * Replaces the list itself, so later add calls append to the list passed in.
     */
    public void setFilters(List<SimpleQFilter> filters) {
        this.filters = filters;
    }

    public boolean isUseOrJoin() {
        return useOrJoin;
    }

    public void setUseOrJoin(boolean useOrJoin) {
        this.useOrJoin = useOrJoin;
    }

    @Override
    public String toString() {
        // Prints the list, then the join word, e.g. "[a = 1, b > 2] and".
        return filters + (useOrJoin ? " or" : " and");
    }
}
