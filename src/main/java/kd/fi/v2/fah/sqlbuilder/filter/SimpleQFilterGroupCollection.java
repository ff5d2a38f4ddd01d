/*
 * Holds condition groups that are combined with AND, while each group joins its own conditions
 * with AND or OR.
 */
package kd.fi.v2.fah.sqlbuilder.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Condition groups that all must hold.
 */
public class SimpleQFilterGroupCollection implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<SimpleQFilterGroup> groups = new ArrayList<>();

    public void add(SimpleQFilterGroup group) {
        groups.add(group);
    }

    public List<SimpleQFilterGroup> getGroups() {
        return groups;
    }

    /**
     * Swaps in the caller's list, which later add calls append to.
     */
    public void setGroups(List<SimpleQFilterGroup> groups) {
        this.groups = groups;
    }

    @Override
    public String toString() {
        return groups.toString();
    }
}
