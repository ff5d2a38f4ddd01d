// Stand-in for the host platform (kd.bos): the condition a filter grid edits, as rows.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();
    private boolean forList;

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public boolean isForList() {
        return forList;
    }

    public void setForList(boolean forList) {
        this.forList = forList;
    }
}
