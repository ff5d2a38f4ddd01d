// Stand-in for the host platform (kd.bos): a condition, a formula plus a filter grid's condition
// that is kept as JSON in filterString.
package kd.bos.entity.botp;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;

public class CRCondition extends CRFormula {
    private String filterString;
    private FilterCondition filterCondition;

    @JsonIgnore
    public FilterCondition getFilterCondition() {
        if (filterCondition == null) {
            filterCondition = filterString == null || filterString.trim().isEmpty() ? new FilterCondition()
                : SerializationUtils.fromJsonString(filterString, FilterCondition.class);
        }
        return filterCondition;
    }

    @JsonIgnore
    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
        this.filterString = null;
    }

    public String getFilterString() {
        return filterString != null ? filterString : SerializationUtils.toJsonString(getFilterCondition());
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
        this.filterCondition = null;
    }
}
