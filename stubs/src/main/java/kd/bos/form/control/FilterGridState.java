// Stand-in for the host platform (kd.bos): the client state of a filter grid: the condition the user built.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGridState {
    private FilterCondition filterCondition = new FilterCondition();

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
    }
}
